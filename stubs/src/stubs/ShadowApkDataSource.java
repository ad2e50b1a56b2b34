/*
 * Gives Android's APK digester the same bytes of the file, but in a heap buffer filled by
 * positional reads instead of a memory-mapped direct buffer.
 */
package stubs;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the memory-mapped file reads with which Android checks an APK's v2/v3 signature
 * digests: they build a java.nio.DirectByteBuffer by hand, which a desktop JVM refuses. This shadow
 * reads the same bytes of the file instead, so PackageManager.getPackageArchiveInfo still computes
 * and checks the APK's signers itself. Registered in robolectric.properties.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public final class ShadowApkDataSource {
  @RealObject private Object real;

  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
      long offset, int size) throws Exception {
    FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
    long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
    ByteBuffer bytes = ByteBuffer.allocate(size);
    // A positional read leaves the descriptor's own offset as it was; the descriptor stays open.
    FileChannel file = new FileInputStream(fd).getChannel();
    while (bytes.hasRemaining()) {
      if (file.read(bytes, start + bytes.position()) < 0) throw new EOFException();
    }
    bytes.flip();
    ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
  }
}
