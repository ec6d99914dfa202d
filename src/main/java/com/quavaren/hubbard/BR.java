/*
 * Integer ids of bindable properties. The values 0 to 13 must match the id-to-name table in
 * DataBinderMapperImpl.InnerBrLookup.
 */
package com.quavaren.hubbard;

public class BR {
  /**
   * Id 0 is the one data binding uses to signal that every property changed.
   */
  public static final int _all = 0;

  public static final int itemKey = 1;

  public static final int itemProgress = 2;

  public static final int itemTime = 3;

  public static final int loading = 4;

  public static final int micDropDescription = 5;

  public static final int micDropTitle = 6;

  public static final int playbackError = 7;

  public static final int playing = 8;

  public static final int previewAvailable = 9;

  public static final int recorded = 10;

  public static final int recording = 11;

  public static final int recordingTime = 12;

  public static final int viewModel = 13;
}
