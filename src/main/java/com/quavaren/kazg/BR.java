/*
 * Gives each bindable property name a fixed int id, 0 through 13 in alphabetical order. The
 * mapper's InnerBrLookup maps the same ids back to these names, so the two must change together.
 */
package com.quavaren.kazg;

public class BR {
  /**
   * Id 0 is the data binding id that stands for all properties at once.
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
