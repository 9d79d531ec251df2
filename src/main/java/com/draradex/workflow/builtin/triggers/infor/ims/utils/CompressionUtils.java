package com.draradex.workflow.builtin.triggers.infor.ims.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import org.apache.commons.io.IOUtils;

/**
 * This utility class is used to check whether the data stream is in Deflate format or not.
 */
public final class CompressionUtils {

  /**
   * First header byte expected at offset 0; any other value makes the check return false.
   */
  private static final int MAGIC_1 = 0x78;
  private static final int MAGIC_2A = 0x01; // Z_NO_COMPRESSION
  private static final int MAGIC_2B = 0x5E; // Z_BEST_SPEED
  private static final int MAGIC_2C = 0x9C; // Z_DEFAULT_COMPRESSION
  private static final int MAGIC_2D = 0xDA; // Z_BEST_COMPRESSION

  /*
   * Stream Signature check verifies 2 header bytes. As per RFC 1950,
   * a. These 2 bytes are in MSB to LSB. b. For compression methods, only
   * values 15 of LSB nibble of First byte is reserved currently. c. If
   * LSB nibble of First byte == 8, compression method is DEFLATE
   * d. Information about LZ77 window size is denoted by MSB nibble for First byte and the base-2 logarithm of the LZ77 window size -8. e. Value of MSB nibble of first byte is 7
   */
  private static final int DEFLATED_SIGNATURE_HEADER_LENGTH = 3;

  public static final String INSUFFICIENT_DEFLATE_DATA = "Unable to read deflate stream due to insufficient data.";
  public static final String UNEXPECTED_DEFLATE_DATA_FORMAT = "Received unexpected deflate data with 'unexpected deflate header checksum data'.";

  private CompressionUtils() {
    /*
     * This is an utility class. Do not allow to instantiate by any caller.
     */
  }

  /**
   * This utility method is used to de-compress Deflated data.
   * 
   * @param data -
   *          Compressed stream byte data.
   * 
   * @return Returns de-compressed data in byte array.
   * @throws IOException -
   *           IOException if any.
   */
  public static byte[] decompressDeflatedStream(InputStream data) throws IOException {

    // Closing the inflater also closes the stream it wraps. The finally block closes data again
    // quietly, so data is closed even if creating or reading the inflater fails.
    try (InflaterInputStream deCompressedStream = new InflaterInputStream(data)) {
      return IOUtils.toByteArray(deCompressedStream);
    }
    finally {
      IOUtils.closeQuietly(data);
    }

  }

  /**
   * This utility method object is used to verify whether the given data stream in Deflate format or not.
   * 
   * @param dataStream -
   *          Data stream needs to be tested whether is in Deflate data format.
   * @return flag indicates whether data stream is Deflate format or not.
   * @throws ZipException
   *           - Thrown if the stream is null, too short, or an I/O error occurs.
   */
  public static boolean isDataStreamInDeflatedFormat(InputStream dataStream) throws ZipException {

    // A null stream is reported with the same message as a stream that is too short.
    if (dataStream == null) {
      throw new ZipException(INSUFFICIENT_DEFLATE_DATA);
    }

    byte[] signature = new byte[DEFLATED_SIGNATURE_HEADER_LENGTH];
    int signatureLength = -1;

    try {
      PushbackInputStream pushbackInputStream = new PushbackInputStream(dataStream, DEFLATED_SIGNATURE_HEADER_LENGTH);
      if (dataStream.markSupported()) {
        dataStream.mark(DEFLATED_SIGNATURE_HEADER_LENGTH);
      }
      signatureLength = IOUtils.read(dataStream, signature);

      // The bytes read are pushed back before the length check, so they are returned to the
      // pushback buffer even when the method then throws.
      pushbackInputStream.unread(signature, 0, signatureLength);

      if (signatureLength < DEFLATED_SIGNATURE_HEADER_LENGTH) {
        throw new ZipException(INSUFFICIENT_DEFLATE_DATA);
      }
    }
    catch (IOException e) {
      // Every I/O failure is rethrown as a ZipException, so callers only need to handle that one
      // type.
      throw new ZipException("Error occurred while validating deflated data : " + e.getMessage());
    }
    finally {
      try {
        // Reset failures are ignored, so the method still returns or throws its own result.
        dataStream.reset();
      }
      catch (IOException e) {
        // do nothing
      }

    }

    return matchesDeflateSignature(signature, signatureLength);
  }

  private static boolean matchesDeflateSignature(byte[] signature, int length) {
    // 0x9C and 0xDA exceed the signed byte range, so they are cast before comparing. Without the
    // cast, 0x9C is the int 156 while the stored byte reads as -100, and it would never match.
    // 0x78, 0x01 and 0x5E fit in a byte, so they need no cast.
    return (length >= DEFLATED_SIGNATURE_HEADER_LENGTH && signature[0] == MAGIC_1 && (signature[1] == MAGIC_2A || signature[1] == MAGIC_2B || signature[1] == (byte) MAGIC_2C || signature[1] == (byte) MAGIC_2D));
  }
}
