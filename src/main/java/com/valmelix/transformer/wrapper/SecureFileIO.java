/*
 * Keeps a file's contents as fixed 4096-byte blocks on a FileChannel, each data block encrypted
 * with AES-GCM, with a chain of HMACs and GCM tags running from a header block down to every data
 * block. Each read, write or resize maps a logical block number to a BlockChain of header,
 * optional double pointer and optional pointer blocks. It verifies that chain top-down with
 * loadAll, changes entries in memory, then recomputes HMACs child-first with flushAll before
 * writing buffers back. The decrypted length is cached in fileLength and re-read from the header
 * under a whole-file FileLock on every call. Both keys are derived once in the constructor from
 * the master key.
 */
package com.valmelix.transformer.wrapper;

import android.util.Log;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.LogHelper;
import com.elrero.opensslwrapper.CryptoProvider;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.util.Arrays;

public final class SecureFileIO implements TransformStream, Closeable {

   private static final String TAG = "SecureFileIO";

   /**
    * Every physical block, including the header, is this size; block n starts at byte n * 4096.
    */
   private static final int BLOCK_SIZE = 4096;
   /**
    * An entry is one 32-byte slot in a block, so a block holds 4096 / 32 = 128 entries; an HMAC,
    * or an IV plus GCM tag, fills one slot.
    */
   private static final int ENTRY_SIZE = 32;
   private static final int HMAC_LENGTH = 32;
   private static final int IV_LENGTH = 16;
   /**
    * Header slots 0 to 3 hold the header HMAC, magic, filename HMAC and encrypted length, so child
    * pointers start at slot 4.
    */
   private static final int FIRST_DATA_ENTRY = 4;
   private static final int N_DIRECT_BLOCKS = 30;
   /**
    * 4096 / 32 = 128 child entries per pointer block.
    */
   private static final int N_ENTRIES_PER_BLOCK = BLOCK_SIZE / ENTRY_SIZE;
   /**
    * One pointer block plus its 128 data blocks, 129 physical blocks laid out back to back.
    */
   private static final int N_BLOCKS_PER_INDIRECTION = N_ENTRIES_PER_BLOCK + 1;

   /**
    * HMAC labels fed to deriveKey so the HMAC key and the AES key differ although both come from
    * one master key.
    */
   private static final String FILE_HMAC_KEY = "FILE_HMAC_KEY";
   private static final String FILE_AES_KEY = "FILE_AES_KEY";

   private FileChannel channel;
   /**
    * Cached logical length in bytes; each operation refreshes it with readLength before use, and
    * writeLength stores it encrypted in header slot 3.
    */
   private long fileLength;
   private String filename;
   /**
    * HMAC of the UTF-8 filename, kept in header slot 2 to bind the content to its name; null when
    * no filename is given, which skips that check.
    */
   private byte[] filenameHmac;
   private byte[] hmacKey;
   private byte[] aesKey;
   /**
    * Picked from the master key's length; it selects the header magic and is passed to the GCM
    * calls.
    */
   private CryptoProvider.IV_LENGTH_VERSION ivVersion;

   /**
    * With failOnEmpty true the file must already hold a valid header, otherwise
    * FileNotFoundException; with false an empty or unverifiable file is truncated and a fresh
    * header is written, unless it looks like some other format.
    */
   public SecureFileIO(final FileChannel channel, String filename, boolean failOnEmpty) throws IOException {
      byte[] key = LockSmithWrapper.getKey();
      if (key == null) {
         throw new RuntimeException("No key available!");
      }
      // Both derived keys are truncated to the master key's length, so a 16-byte key gives 16-byte
      // HMAC and AES keys.
      ivVersion = detectIvVersion();
      hmacKey = deriveKey(key, FILE_HMAC_KEY);
      aesKey = deriveKey(key, FILE_AES_KEY);
      this.channel = channel;
      if (filename != null) {
         this.filename = filename;
         this.filenameHmac = hmacFilename(filename);
      }
      final HeaderBlock headerBlock = new HeaderBlock(0);
      // Shared lock when only verifying (failOnEmpty), exclusive when the file may be rewritten;
      // lock returns null when it cannot be taken, hence the null check in finally.
      final FileLock lock = lock(failOnEmpty);
      try {
         // An existing file whose header verifies is kept as it is; the return still runs the
         // finally block and releases the lock.
         if (channel.size() != 0) {
            try {
               headerBlock.verifyHeader(null);
               return;
            } catch (IntegrityException e) {
               Log.d(TAG ,"Truncating and/or throwing due to failed integrity: " + filename);
            }
         }
         // Reached for an empty file or a failed header; a non-empty file without either header
         // magic at offset 32 is refused rather than truncated.
         if (looksLikeDatabase(channel, true)) {
            throw new FileNotFoundException("Trying to read a (probable) database: " + filename);
         }
         if (failOnEmpty) {
            throw new FileNotFoundException("File not found: " + filename);
         }
         // Drops every old block so no stale data or pointer block survives behind the new
         // all-zero header.
         channel.truncate(0);
         headerBlock.initialize();
         try {
            headerBlock.writeBuffer();
         } catch (IOException e) {
            throw new FileNotFoundException(filename + ": " + e.getMessage());
         }
      } finally {
         if (lock != null) {
            unlock(lock);
         }
      }
   }

   /**
    * Subclass of IOException so integrity failures pass through the same throws clauses as I/O
    * errors while the constructor can catch them apart.
    */
   private static final class IntegrityException extends IOException {
      private IntegrityException(String filename) {
         super("Failed integrity for: " + filename);
      }
   }

   @Override
   synchronized public int readBlock(int blockIdx, byte[] buffer) throws IOException {
      // The length of 1 only satisfies the range check; reads always use a full 4096-byte buffer.
      checkArguments(blockIdx, buffer, 1);
      BlockLocation blockLocation = locateBlock(blockIdx);
      BlockChain chain = blockLocation.chain;
      DataBlock dataBlock = blockLocation.dataBlock;
      final FileLock lock = lock(true);
      try {
         // Verifies header, then double pointer, then pointer HMACs, so the entry that readData
         // later takes from the parent is authenticated.
         chain.loadAll();
         chain.header.readLength();
         long pos = blockIdx * (long) BLOCK_SIZE;
         if (fileLength <= pos) {
            return -1;
         } else {
            byte[] plain = dataBlock.readData(chain);
            int res = (int) Math.min(BLOCK_SIZE, fileLength - pos);
            System.arraycopy(plain, 0, buffer, 0, res);
            return res;
         }
      } finally {
         if (lock != null) {
            unlock(lock);
         }
      }
   }

   /**
    * Maps a byte length to the block that holds its last byte: offset 4096 gives floorDiv(4095,
    * 4096) = 0 and offset 4097 gives 1.
    */
   private BlockLocation locateOffset(long offset) {
      int blockIdx = (int) Math.floorDiv(offset - 1, (long) BLOCK_SIZE);
      // Length zero gives floorDiv(-1, 4096) = -1: a chain with only the header, indexed at slot 3
      // so clearUnused zeroes every pointer from slot 4 on, and no data block.
      if (blockIdx == -1) {
         return new BlockLocation(new BlockChain(new HeaderBlock(3), null,
               null), null);
      }
      return locateBlock(blockIdx);
   }

   /*
    Block 0 is the header. Header entries from FIRST_DATA_ENTRY on point to the direct data blocks,
    then to the pointer blocks, then to the double pointer blocks.
    */
   private BlockLocation locateBlock(int dataBlockId) {
      HeaderBlock newHeaderBlock = null;
      DataBlock newDataBlock;
      PointerBlock newIndirect = null;
      DoublePointerBlock newDoubleIndirect = null;
      // Direct case: logical block 5 uses header slot 9 and physical block 6, since blocks 1 to 30
      // are the direct data blocks.
      if (dataBlockId < N_DIRECT_BLOCKS) {
         newHeaderBlock = new HeaderBlock(dataBlockId + FIRST_DATA_ENTRY);
         newDataBlock = new DataBlock(dataBlockId + 1);
      } else {
         int dataBlockIdx = dataBlockId - N_DIRECT_BLOCKS;
         int blockIndex = dataBlockIdx / N_ENTRIES_PER_BLOCK;
         int dataBlockInBlock = dataBlockIdx - blockIndex * N_ENTRIES_PER_BLOCK;
         // Single-indirect case covers 30 pointer blocks of 128 data blocks each; logical block
         // 158 gives dataBlockIdx 128, blockIndex 1, header slot 35, pointer block 31 + 129 = 160
         // and data block 161.
         if (dataBlockIdx < N_DIRECT_BLOCKS * N_ENTRIES_PER_BLOCK) {
            newHeaderBlock = new HeaderBlock(FIRST_DATA_ENTRY + N_DIRECT_BLOCKS + blockIndex);
            newIndirect = new PointerBlock(
                  1 + N_DIRECT_BLOCKS + blockIndex * N_BLOCKS_PER_INDIRECTION,
                  dataBlockInBlock
            );
            newDataBlock = new DataBlock(newIndirect.blockIndex + 1 + dataBlockInBlock);
         } else {
            // Double-indirect case; the first one starts after block 0, 30 direct blocks and 30 *
            // 129 pointer-group blocks, at 3901. Logical block 3870 maps to header slot 64, double
            // pointer block 3901, pointer block 3902 and data block 3903.
            blockIndex -= N_DIRECT_BLOCKS;
            int indirectionIndex = blockIndex / N_ENTRIES_PER_BLOCK;
            int entryIndex = blockIndex - indirectionIndex * N_ENTRIES_PER_BLOCK;
            // Each double pointer block is followed by 128 groups of 129 blocks, so the next one
            // is 128 * 129 + 1 = 16513 blocks further on.
            newHeaderBlock = new HeaderBlock(FIRST_DATA_ENTRY + 2 * N_DIRECT_BLOCKS + indirectionIndex);
            newDoubleIndirect = new DoublePointerBlock(
                  1 + N_DIRECT_BLOCKS + N_DIRECT_BLOCKS * N_BLOCKS_PER_INDIRECTION +
                        indirectionIndex * (N_ENTRIES_PER_BLOCK * N_BLOCKS_PER_INDIRECTION + 1),
                  entryIndex
            );
            newIndirect = new PointerBlock(
                  newDoubleIndirect.blockIndex + 1 + entryIndex * N_BLOCKS_PER_INDIRECTION,
                  dataBlockInBlock
            );
            newDataBlock = new DataBlock(newIndirect.blockIndex + 1 + dataBlockInBlock);
         }
      }
      return new BlockLocation(new BlockChain(newHeaderBlock, newDoubleIndirect, newIndirect), newDataBlock);
   }

   /**
    * Verifies the header, including the HMAC that covers the encrypted length slot, before
    * decrypting and returning the length.
    */
   public synchronized long getLength() throws IOException {
      FileLock lock = lock(true);
      try {
         HeaderBlock headerBlock = new HeaderBlock(0);
         headerBlock.verifyHeader(null);
         headerBlock.readLength();
         return fileLength;
      } finally {
         if (lock != null) {
            unlock(lock);
         }
      }
   }

   /**
    * Changes the logical length only when it differs; the entries past the new last data block are
    * zeroed, HMACs are recomputed and the file is cut after that block.
    */
   synchronized public void setLength(long newLength) throws IOException {
      if (newLength < 0) {
         throw new IllegalArgumentException("Negative length: " + newLength);
      }
      final FileLock lock = lock(false);
      try {
         BlockLocation blockLocation = locateOffset(newLength);
         BlockChain chain = blockLocation.chain;
         chain.loadAll();
         chain.header.readLength();
         if (fileLength != newLength) {
            fileLength = newLength;
            chain.header.writeLength();
            // One past the physical index of the block holding the last byte, or 1 when the length
            // is zero, so only the header remains.
            int clearFromIndex = 1;
            if (blockLocation.dataBlock != null) {
               clearFromIndex += blockLocation.dataBlock.blockIndex;
            }
            // Clears entries after the chain's slots in each block, so later blocks read back as
            // all-zero entries, that is, as never written.
            chain.clearAll();
            chain.flushAll();
            chain.writeAll();
            // For example, a new length of 5000 lands in logical block 1, physical block 2, so the
            // file is cut to 3 * 4096 = 12288 bytes.
            long newPhysicalLength = (long) clearFromIndex * BLOCK_SIZE;
            if (channel.size() != newPhysicalLength) {
               channel.truncate(newPhysicalLength);
            }
         }
      } finally {
         unlock(lock);
      }
   }

   /**
    * Encrypts chunkLen bytes as logical block blockIdx, then updates the parent entry, the HMACs
    * up the chain and, where needed, the stored length.
    */
   public void writeBlock(int blockIdx, byte buf[], int chunkLen) throws IOException {
      synchronized (this) {
         checkArguments(blockIdx, buf, chunkLen);
         // checkArguments already requires a 4096-byte buffer, so this copy zero-fills bytes past
         // chunkLen before encryption and leaves the caller's array untouched.
         if (chunkLen != BLOCK_SIZE) {
            byte[] newBuffer = new byte[BLOCK_SIZE];
            System.arraycopy(buf, 0, newBuffer, 0, chunkLen);
            buf = newBuffer;
         }
         BlockLocation blockLocation = locateBlock(blockIdx);
         BlockChain chain = blockLocation.chain;
         DataBlock dataBlock = blockLocation.dataBlock;
         final FileLock lock = lock(false);
         try {
            chain.loadAll();
            chain.header.readLength();
            dataBlock.writeData(chain, buf);
            final long oldLength = fileLength;
            // The length this write implies if the block is the last one; 100 bytes into block 2
            // gives 8292.
            long newLength = blockIdx * (long) BLOCK_SIZE + chunkLen;
            if (newLength != oldLength) {
               boolean updateLength = false;
               if (newLength > oldLength) {
                  updateLength = true;
               } else {
                  // A shorter write only shrinks the length when it lands in the old last block:
                  // old length 10000 gives a threshold of 2 * 4096 + 1 = 8193, so 8292 replaces it
                  // while a write to block 0 does not.
                  long oldLastBlock = oldLength / BLOCK_SIZE;
                  if (oldLastBlock * BLOCK_SIZE + 1 <= newLength) {
                     updateLength = true;
                  }
               }
               if (updateLength) {
                  fileLength = newLength;
                  chain.header.writeLength();
               }
            }
            // The HMACs must be computed after writeData put the new IV and tag into the parent
            // entry, and before the buffers are written back.
            chain.flushAll();
            dataBlock.writeBuffer();
            chain.writeAll();
         } finally {
            unlock(lock);
         }
      }
   }

   /**
    * Requires a non-negative block number, a buffer of exactly 4096 bytes and a length from 1 to
    * 4096; anything else throws a RuntimeException.
    */
   private void checkArguments(int dataBlockId, byte buf[], int len) {
      if (dataBlockId < 0) {
         throw new RuntimeException("Inalid dataBlockId: " + dataBlockId);
      }
      if ((buf == null) || buf.length != BLOCK_SIZE) {
         throw new RuntimeException("Invalid buffer");
      }
      if ((len <= 0) || (len > BLOCK_SIZE)) {
         throw new RuntimeException("Invalid length: " + len);
      }
   }

   /**
    * Locks the whole file range, shared or exclusive; a NonWritableChannelException from an
    * exclusive lock on a read-only channel is logged and turned into null.
    */
   private FileLock lock(boolean shared) throws IOException {
      try {
         return channel.lock(0, Long.MAX_VALUE, shared);
      } catch (NonWritableChannelException e) {
         Log.d(TAG, "unable to get lock " + shared + " " + filename);
         e.printStackTrace();
         return null;
      }
   }

   private void unlock(FileLock lock) throws IOException {
      lock.release();
   }

   @Override
   public synchronized void close() throws IOException {
      channel.close();
   }

   /**
    * Block 0: slot 0 holds an HMAC of bytes 32 to 4095, slot 1 the magic, slot 2 the filename
    * HMAC, slot 3 the encrypted length, and index picks the slot that points to the chain's next
    * block.
    */
   private final class HeaderBlock extends EntryBlock {

      private HeaderBlock(int index) {
         super(0, index);
      }

      /**
       * Builds a fresh header in memory only; the caller writes it with writeBuffer.
       */
      private void initialize() throws IntegrityException {
         synchronized (SecureFileIO.this) {
            ensureBuffer();
            Arrays.fill(buffer, (byte) 0);
            fileLength = 0;
            // The magic string is 32 bytes in UTF-8, the exact size writeSlot requires.
            writeSlot(1, toUtf8Bytes(getHeaderMagic(ivVersion)));
            writeFilenameHmac();
            writeLength();
            flush(null);
         }
      }

      /**
       * Skips the first 32 bytes so the HMAC does not cover its own slot but covers every pointer,
       * the magic, the filename HMAC and the length.
       */
      @Override
      public void flush(BlockChain chain) {
         writeSlot(0, computeHmac(HMAC_LENGTH));
      }

      /**
       * Slot 3 holds a 16-byte IV and a 16-byte AES-CBC block; the first 8 decrypted bytes are the
       * length as a big-endian long.
       */
      void readLength() {
         synchronized (SecureFileIO.this) {
            byte[] encrypted = readSlot(3);
            byte[] iv = new byte[IV_LENGTH];
            byte[] cipher = new byte[IV_LENGTH];
            System.arraycopy(encrypted, 0, iv, 0, IV_LENGTH);
            System.arraycopy(encrypted, IV_LENGTH, cipher, 0, IV_LENGTH);
            byte[] decoded = new byte[IV_LENGTH];
            if (!CryptoProvider.decryptCBCNoPadding(aesKey, iv, cipher, decoded)) {
               throw new RuntimeException("Error while decryption");
            }
            fileLength = (ByteBuffer.wrap(decoded)).asLongBuffer().get(0);
         }
      }

      /**
       * Reads block 0 and verifies the magic, the filename binding and the
       * header HMAC. It throws IntegrityException on any mismatch.
       */
      public void verifyHeader(BlockChain chain) throws IOException {
         readBuffer();
         verifyHmac(readSlot(1), toUtf8Bytes(getHeaderMagic(ivVersion)));
         if (filenameHmac != null) {
            verifyHmac(readSlot(2), filenameHmac);
         }
         // Runs last, so a wrong magic or filename reports a mismatch before the HMAC over the
         // whole block is checked.
         verifyHmac(readSlot(0), computeHmac(HMAC_LENGTH));
      }

      /**
       * A new random IV on every write makes the stored slot change even when the length does not;
       * the remaining 8 plain bytes stay zero.
       */
      void writeLength() {
         synchronized (SecureFileIO.this) {
            byte[] decoded = new byte[IV_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            CryptoProvider.generateRandomNumber(iv);
            (ByteBuffer.wrap(decoded)).asLongBuffer().put(fileLength);
            byte[] encrypted = new byte[IV_LENGTH];
            if (!CryptoProvider.encryptCBCNoPadding(aesKey, iv, decoded, encrypted)) {
               throw new RuntimeException("Error while encryption");
            }
            byte[] buf = new byte[ENTRY_SIZE];
            System.arraycopy(iv, 0, buf, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, buf, IV_LENGTH, IV_LENGTH);
            writeSlot(3, buf);
         }
      }

      /**
       * Throws when no filename was given, so only a named file can get a new header.
       */
      void writeFilenameHmac() {
         if (filenameHmac == null) {
            throw new RuntimeException("Tried to create new SecureFileIO with null filenameHmac!");
         }
        writeSlot(2, filenameHmac);
      }
   }

   /**
    * Holds 128 HMACs of the pointer blocks beneath it; its own HMAC over all 4096 bytes lives in a
    * header slot.
    */
   private final class DoublePointerBlock extends EntryBlock {

      private DoublePointerBlock(int blockIndex, int index) {
         super(blockIndex, index);
      }

      @Override
      public void flush(BlockChain chain) {
         byte[] hmac = computeHmac(0);
         chain.header.writeEntry(hmac);
      }

      /**
       * An all-zero parent entry means the block was never written, so an empty buffer stands in
       * and nothing is read from disk.
       */
      public void load(BlockChain chain) throws IOException {
         final byte[] contents = chain.header.readEntry();
         if (isAllZero(contents)) {
            resetBuffer();
         } else {
            readBuffer();
            verifyHmac(contents, computeHmac(0));
         }
      }
   }

   /**
    * Block made of 32-byte slots; index is the slot linking it to the next block down the chain.
    */
   private abstract class EntryBlock extends Block {

      final int index;

      private EntryBlock(int blockIndex, int index) {
         super(blockIndex);
         this.index = index;
      }

      public byte[] readEntry() {
         return readSlot(index);
      }

      /**
       * Copies slot entryIndex out of the buffer, allocating a zero buffer first if none was
       * loaded.
       */
      byte[] readSlot(int entryIndex) {
         ensureBuffer();
         byte[] contents = new byte[ENTRY_SIZE];
         System.arraycopy(buffer, entryIndex * contents.length, contents, 0, contents.length);
         return contents;
      }

      /**
       * HMAC over the buffer from byte skip to the end: 0 for pointer blocks, 32 for the header.
       */
      byte[] computeHmac(int skip) {
         ensureBuffer();
         return SecureFileIO.this.computeHmac(buffer, skip, BLOCK_SIZE - skip);
      }

      /*
       Does not flush __/YET\__.
       */
      void writeSlot(int entryIndex, byte[] buf) {
         if ((null == buf) || (buf.length != ENTRY_SIZE)) {
            throw new RuntimeException("invalid modifyEntry data.");
         }
         ensureBuffer();
         System.arraycopy(buf, 0, buffer, entryIndex * buf.length, buf.length);
      }

      /*
       Does not flush __/YET\__.
       */
      void writeEntry(byte[] buf) {
         writeSlot(index, buf);
      }

      /**
       * A null or wrongly sized stored value fails before comparison; both cases throw
       * IntegrityException with the current filename.
       */
      protected void verifyHmac(byte[] given, byte[] computed) throws IntegrityException {
         if ((given == null) || (given.length != HMAC_LENGTH)) {
            throw new IntegrityException(getFilename());
         }
         if (!Arrays.equals(given, computed)) {
            throw new IntegrityException(getFilename());
         }
      }

      abstract public void flush(BlockChain blockChain);

      /**
       * Zeroes every slot after index, for example slots 4 to 127 when index is 3.
       */
      void clearUnused() {
         ensureBuffer();
         Arrays.fill(buffer, (index + 1) * ENTRY_SIZE, BLOCK_SIZE, (byte) 0);
      }
   }

   private synchronized String getFilename() {
      return filename;
   }

   /**
    * The two magics differ only in the digit after the prefix, one per IV length version.
    */
   private static String getHeaderMagic(CryptoProvider.IV_LENGTH_VERSION ivVersion) {
      return (ivVersion == CryptoProvider.IV_LENGTH_VERSION.DEFAULT_IV_LENGTH) ? "FPENC1\0x\rx\nx\r\nxx________________" : "FPENC2\0x\rx\nx\r\nxx________________";
   }

   /**
    * A 16-byte master key selects DEFAULT_IV_LENGTH; any other length selects VARIABLE_IV_LENGTH.
    */
   public static CryptoProvider.IV_LENGTH_VERSION detectIvVersion() {
      byte[] key = LockSmithWrapper.getKey();
      return (key.length == 16) ? CryptoProvider.IV_LENGTH_VERSION.DEFAULT_IV_LENGTH : CryptoProvider.IV_LENGTH_VERSION.VARIABLE_IV_LENGTH;
   }

   /**
    * Holds up to 128 data block entries, each an IV and GCM tag; its HMAC is stored in the double
    * pointer block when the chain has one, otherwise in the header.
    */
   private final class PointerBlock extends EntryBlock {

      private PointerBlock(int blockIndex, int index) {
         super(blockIndex, index);
      }

      @Override
      public void flush(BlockChain chain) {
         // The HMAC covers all 4096 bytes, so it has to be computed after the data entry below was
         // updated.
         byte[] hmac = computeHmac(0);
         if (chain.doubleIndirect != null) {
            chain.doubleIndirect.writeEntry(hmac);
         } else {
            chain.header.writeEntry(hmac);
         }
      }

      /**
       * Reads its expected HMAC from the parent, so the parent must already be loaded, which
       * loadAll's order ensures.
       */
      public void load(BlockChain chain) throws IOException {
         byte[] contents;
         if (chain.doubleIndirect != null) {
            contents = chain.doubleIndirect.readEntry();
         } else {
            contents = chain.header.readEntry();
         }

         if (isAllZero(contents)) {
            resetBuffer();
         } else {
            readBuffer();
            byte[] hmac = computeHmac(0);
            verifyHmac(contents, hmac);
         }
      }
   }

   /**
    * Encrypted content of one logical block; it carries no HMAC of its own, and the GCM tag stored
    * in its parent entry authenticates it.
    */
   private final class DataBlock extends Block {

      private DataBlock(int blockIndex) {
         super(blockIndex);
      }

      /**
       * Encrypts into the block buffer with a random IV and stores IV plus tag as one 32-byte
       * entry in the pointer block, or the header for direct blocks; nothing reaches disk here.
       */
      void writeData(BlockChain chain, byte[] data) {
         byte[] iv = new byte[IV_LENGTH];
         CryptoProvider.generateRandomNumber(iv);
         byte[] authenticationTag = new byte[IV_LENGTH];
         ensureBuffer();
         if (!CryptoProvider.encryptGCM(ivVersion, aesKey, iv, data, authenticationTag, buffer)) {
            throw new RuntimeException("Encrypt failed");
         }
         byte[] contents = new byte[ENTRY_SIZE];
         System.arraycopy(iv, 0, contents, 0, IV_LENGTH);
         System.arraycopy(authenticationTag, 0, contents, IV_LENGTH, IV_LENGTH);
         if (chain.indirect != null) {
            chain.indirect.writeEntry(contents);
         } else {
            chain.header.writeEntry(contents);
         }
      }

      /**
       * Returns 4096 decrypted bytes; a GCM failure, meaning a wrong tag, IV or ciphertext,
       * becomes IntegrityException.
       */
      byte[] readData(BlockChain chain) throws IOException {
         byte[] contents;
         if (chain.indirect != null) {
            contents = chain.indirect.readEntry();
         } else {
            contents = chain.header.readEntry();
         }
         // An all-zero entry marks a block never written, such as a hole below the length, and
         // reads back as zeros.
         if (isAllZero(contents)) {
            return new byte[BLOCK_SIZE];
         }
         readBuffer();
         byte[] iv = new byte[IV_LENGTH];
         byte[] authenticationTag = new byte[IV_LENGTH];
         byte[] data = new byte[BLOCK_SIZE];
         System.arraycopy(contents, 0, iv, 0, iv.length);
         System.arraycopy(contents, IV_LENGTH /* from */, authenticationTag, 0, authenticationTag.length);
         boolean decrypted = CryptoProvider.decryptGCM(ivVersion, aesKey, iv, buffer, authenticationTag, data);
         if (!decrypted) {
            throw new IntegrityException(getFilename());
         }
         return data;
      }
   }

   /**
    * A null array counts as not zero, so a missing entry is never taken for an unused one; an
    * empty array counts as zero.
    */
   private static boolean isAllZero(byte[] buf) {
      if (buf == null) return false;
      for (byte b : buf) {
         if (b != 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns true for files of 1 to 63 bytes, too short to hold both header slot 0 and the 32-byte
    * magic at slot 1.
    */
   private static boolean looksLikeDatabase(FileChannel channel, boolean partialEmpty) throws IOException {
      if (!partialEmpty) {
         return false;
      }
      long length = channel.size();
      if (length <= 0) {
         return false;
      }
      if (length < 64) {
         return true;
      }
      byte[] header = new byte[ENTRY_SIZE];
      ByteBuffer buf = ByteBuffer.wrap(header);
      // Moves the channel position; later block I/O always sets its own position, so this does not
      // disturb it.
      channel.position(ENTRY_SIZE);
      channel.read(buf);
      byte[] magic = toUtf8Bytes(getHeaderMagic(CryptoProvider.IV_LENGTH_VERSION.DEFAULT_IV_LENGTH));
      byte[] magic2 = toUtf8Bytes(getHeaderMagic(CryptoProvider.IV_LENGTH_VERSION.VARIABLE_IV_LENGTH));
      return !Arrays.equals(header, magic2) && !Arrays.equals(header, magic);
   }

   /**
    * Keyed with the derived hmacKey over buf[pos, pos + len), always returning 32 bytes.
    */
   private byte[] computeHmac(byte[] buf, int pos, int len) {
      byte[] ret = new byte[HMAC_LENGTH];
      if (!CryptoProvider.hmacRaw(hmacKey, buf, pos, len, ret)) {
         throw new RuntimeException("OpenSSL hmac failed :(");
      }
      return ret;
   }

   /**
    * Java platforms must support UTF-8, so the catch only guards the checked exception.
    */
   private static byte[] toUtf8Bytes(String str) throws IntegrityException {
      try {
         return str.getBytes("UTF-8");
      } catch (UnsupportedEncodingException ignore) {
         throw new IntegrityException("Can't find UTF-8?! " + str);
      }
   }

   private byte[] hmacFilename(String filename) throws IntegrityException {
      byte[] filenameBytes = toUtf8Bytes(filename);
      return computeHmac(filenameBytes, 0, filenameBytes.length);
   }


   /**
    * HMAC of the label under the master key, truncated to the master key's length; a master key
    * longer than 32 bytes would make arraycopy throw.
    */
   private byte[] deriveKey(byte[] masterKey, String keyType) {
      try {
         byte[] ret = new byte[HMAC_LENGTH];
         byte[] keyTypeBytes = keyType.getBytes("UTF-8");
         // Passes the label's char count as its byte length, which match only while labels are
         // ASCII, as both are.
         if (!CryptoProvider.hmacRaw(masterKey, keyTypeBytes, 0, keyType.length(), ret)) {
            throw new RuntimeException("OpenSSL : Unable to generate key, hmac failed");
         }

         byte[] slice = new byte[masterKey.length];
         System.arraycopy(ret, 0, slice, 0, masterKey.length);
         return slice;
      } catch (UnsupportedEncodingException e) {
         LogHelper.logException(e);
         throw new RuntimeException(e);
      }
   }

   /**
    * A physical block; blockIndex times 4096 is computed as a long so large indexes do not
    * overflow int.
    */
   private abstract class Block {
      final int blockIndex;
      byte[] buffer;

      private Block(int blockIndex) {
         this.blockIndex = blockIndex;
      }

      void ensureBuffer() {
         if (buffer == null) {
            buffer = new byte[BLOCK_SIZE];
         }
      }

      /**
       * Overwrites the buffer from disk; a block past the end of the file reads nothing and leaves
       * the buffer as it was.
       */
      void readBuffer() throws IOException {
         ensureBuffer();
         channel.position(blockIndex * (long) BLOCK_SIZE);
         channel.read(ByteBuffer.wrap(buffer));
      }

      public void writeBuffer() throws IOException {
         ensureBuffer();
         channel.position(blockIndex * (long) BLOCK_SIZE);
         channel.write(ByteBuffer.wrap(buffer));
      }

      void resetBuffer() {
         buffer = new byte[BLOCK_SIZE];
      }
   }

   /**
    * Result of mapping a block or offset: the chain to verify and update and the data block, which
    * is null only for length zero.
    */
   private static final class BlockLocation {
      final BlockChain chain;
      final DataBlock dataBlock;

      BlockLocation(BlockChain chain, DataBlock dataBlock) {
         this.chain = chain;
         this.dataBlock = dataBlock;
      }
   }

   /**
    * Ordered path from the header to a data block's parent; doubleIndirect and indirect are null
    * when the data entry sits higher up.
    */
   private static final class BlockChain {
      final HeaderBlock header;
      final DoublePointerBlock doubleIndirect;
      final PointerBlock indirect;
      private final EntryBlock[] entryBlocks;

      BlockChain(HeaderBlock header, DoublePointerBlock doubleIndirect, PointerBlock indirect) {
         if (header == null) {
            throw new RuntimeException("Null header block!");
         }
         this.header = header;
         this.doubleIndirect = doubleIndirect;
         this.indirect = indirect;
         // Child-first order: flushAll must compute each HMAC before the parent's own HMAC covers
         // it, and writeAll keeps the same order.
         this.entryBlocks = new EntryBlock[]{this.indirect, this.doubleIndirect, this.header};
      }

      void flushAll() {
         for (EntryBlock currentBlock : entryBlocks) {
            if (currentBlock != null) {
               currentBlock.flush(this);
            }
         }
      }

      /**
       * Top-down: each level reads its expected HMAC from the parent loaded before it.
       */
      void loadAll() throws IOException {
         this.header.verifyHeader(this);
         if (this.doubleIndirect != null) {
            this.doubleIndirect.load(this);
         }
         if (this.indirect != null) {
            this.indirect.load(this);
         }
      }

      /**
       * Writes each present entry block's whole buffer back at its physical position.
       */
      void writeAll() throws IOException {
         for (Block currentBlock : entryBlocks) {
            if (currentBlock != null) {
               currentBlock.writeBuffer();
            }
         }
      }

      /**
       * Zeroes the slots after each block's chain index, for setLength before the HMACs are
       * redone.
       */
      void clearAll() {
         for (EntryBlock currentBlock : entryBlocks) {
            if (currentBlock != null) {
               currentBlock.clearUnused();
            }
         }
      }
   }
}
