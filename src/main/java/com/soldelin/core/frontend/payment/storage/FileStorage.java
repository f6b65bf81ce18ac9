/*
 * Describes a single-object file: save overwrites it, load reads it back as a given type, and
 * exists tells whether it is there.
 */
package com.soldelin.core.frontend.payment.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Type;

/** A file that holds one object. */
public interface FileStorage {
  /** Replaces the file's content with the object. */
  void save(@NonNull Object object);

  /**
   * Lets callers tell a missing file apart from one that loads as null.
   */
  boolean exists();

  /** @return The object read as the given type, or null when it cannot be read. */
  @Nullable
  <T> T load(@NonNull Type type);
}
