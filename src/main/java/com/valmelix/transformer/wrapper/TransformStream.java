package com.valmelix.transformer.wrapper;

import java.io.IOException;

/**
 * A stream read block by block, each block decrypted on the way.
 */
public interface TransformStream {

   /** Reads block blockIdx into buffer; returns the bytes read, 0 past the end. */
   int readBlock(int blockIdx, byte[] buffer) throws IOException;
}
