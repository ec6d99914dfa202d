/*
 * Adds the module's mapper when constructed; binding lookups then go through
 * MergedDataBinderMapper's registered mappers.
 */
package androidx.databinding;

/**
 * The app's merged mapper, which DataBindingUtil loads: the station app's mapper and, through its
 * dependencies, those of the modules it uses.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.quavaren.kazg.DataBinderMapperImpl());
  }
}
