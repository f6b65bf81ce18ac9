/*
 * Keeps one object as pretty-printed JSON in a private file in the app's internal files directory,
 * and reads it back as a caller-given type. Errors are logged and swallowed: save reports nothing
 * to its caller, and load returns null when the file is missing, unreadable or not valid JSON.
 */
package com.soldelin.core.frontend.payment.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LoggerTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;

public class AndroidFileStorage implements FileStorage {
  /**
   * One static instance is shared by every storage file; pretty printing indents the JSON written
   * to disk.
   */
  private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

  @NonNull private final Context context;
  @NonNull private final String fileName;

  public AndroidFileStorage(@NonNull Context context, @NonNull String fileName) {
    this.context = context;
    this.fileName = fileName;
  }

  @Override
  public void save(@NonNull Object object) {
    // MODE_PRIVATE replaces any earlier file content. The writer is closed before the stream,
    // which flushes its buffered text into the file.
    try (FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        Writer writer = new OutputStreamWriter(outputStream)) {
      gson.toJson(object, writer);
    } catch (Exception e) {
      // Any exception, including one thrown during serialization, ends here, so a failed save
      // leaves the caller unaware.
      Logger.error(LoggerTag.SessionStorage, "Failed to save storage file: " + e);
    }
  }

  @Override
  public boolean exists() {
    // Builds the path under getFilesDir, the directory openFileOutput and openFileInput use, so
    // exists agrees with what load would open.
    final String path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
    final File file = new File(path);
    return file.exists();
  }

  @Override
  @Nullable
  public <T> T load(@NonNull Type type) {
    final FileInputStream inputStream;
    try {
      inputStream = context.openFileInput(fileName);
    } catch (FileNotFoundException e) {
      Logger.error(LoggerTag.SessionStorage, "Failed to load storage file: " + e);
      return null;
    }
    try (InputStreamReader reader = new InputStreamReader(inputStream)) {
      // Gson returns null for an empty file, so callers must handle null even without an
      // exception. Closing the reader also closes the input stream.
      return gson.fromJson(reader, type);
    } catch (JsonParseException e) {
      ErrorReporting.getCurrent().log("Failed to deserialize storage file: " + e);
    } catch (IOException e) {
      ErrorReporting.getCurrent().log("Failed to read storage file stream: " + e);
    }
    return null;
  }
}
