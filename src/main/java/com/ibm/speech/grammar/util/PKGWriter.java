/*
 * Packs named byte buffers into one package written to a channel: a header table followed by each
 * entry's bytes in the order added. addFile queues entries and counts their buffers; write builds
 * the header and sends it and all queued buffers through writeToChannel. The header starts with
 * the four ASCII bytes of PKG_TYPE, which DocumentMedia.detectPrecompiled compares against.
 */
package com.ibm.speech.grammar.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.Vector;

public class PKGWriter {
	public static final String PKG_TYPE = "PKG1";
	protected Vector _vEntries = new Vector();
	protected int _nBuffers = 0; 
	protected WritableByteChannel _writeChannel;
	
	static class PKGentry {
		String rsrhdr;
		ByteBuffer[] bbs;
		int byteLength;
		public PKGentry(String rsrhdr, ByteBuffer bb) {
			this.rsrhdr = rsrhdr;
			this.bbs = new ByteBuffer[] { bb };
			// The length is the buffer's remaining bytes at the time it is added.
			this.byteLength = bb.remaining();
		}
		public PKGentry(String rsrhdr, ByteBuffer[] bbs) {
			this.rsrhdr = rsrhdr;
			this.bbs = bbs;
			this.byteLength = 0;
			for (int i=0; i<bbs.length; i++) {
				this.byteLength += bbs[i].remaining();
			}
		}
		
		public byte[] fileTypeBytes() {
			return fileTypeBytes(this.rsrhdr);
		}
		
		public int buffers() {
			return bbs.length;
		}
		public int byteLength() {
			return byteLength;
		}
		
		/**
		 * Pads or cuts the ASCII header to exactly four bytes, e.g. "ab" gives a, b, 0, 0.
		 */
		public static byte[] fileTypeBytes(String rsrhdr) {
			Charset charset = Charset.forName("US-ASCII");
			ByteBuffer bb = charset.encode(rsrhdr);
			byte[] bytes = { 0, 0, 0, 0 };
			for (int i=0; i<bytes.length && bb.hasRemaining(); i++) {
				bytes[i] = bb.get();
			}
			return bytes;
		}
	}
	
	public PKGWriter(WritableByteChannel writeChannel) {
		_writeChannel = writeChannel;
	}
	
	public void addFile(String rsrhdr, ByteBuffer bb) {
		_vEntries.addElement(new PKGentry(rsrhdr, bb));
		_nBuffers++;
	}
	
	public void addFile(String rsrhdr, ByteBuffer[] bbs) {
		_vEntries.addElement(new PKGentry(rsrhdr, bbs));
		_nBuffers += bbs.length;
	}
	
	public void write() throws IOException {
		ByteBuffer[] bbs = getBuffers();
		writeToChannel(_writeChannel, bbs);
	}
	
	protected ByteBuffer[] getBuffers() {
		int nEntries = _vEntries.size();
		// One 8-byte slot per entry plus one for the package itself, each holding four type bytes
		// and an int.
		int pkgOffset = (nEntries+1)*8;
		ByteBuffer bbHeader = ByteBuffer.allocate(pkgOffset).order(ByteOrder.nativeOrder());
		bbHeader.put(PKGentry.fileTypeBytes(PKG_TYPE));
		bbHeader.putInt(pkgOffset);
		
		ByteBuffer[] bbs = new ByteBuffer[_nBuffers+1];
		int bi = 0;
		bbs[bi++] = bbHeader;
		
		for (int i=0; i<nEntries; i++) {
			PKGentry entry = (PKGentry)_vEntries.elementAt(i);
			// Each slot's int is the offset where its entry ends. E.g. two entries of 100 and 50
			// bytes give a 24-byte header and the ints 24, 124 and 174, written in native byte
			// order.
			pkgOffset += entry.byteLength();
			
			bbHeader.put(entry.fileTypeBytes());
			bbHeader.putInt(pkgOffset);
			
			for (int j=0; j<entry.bbs.length; j++) {
				bbs[bi++] = entry.bbs[j];
			}
		}
		
		// Flip so the header is written from its start up to the filled slots.
		bbHeader.flip();
		
		return bbs;
	}
	
	static void writeToChannel(WritableByteChannel channel, ByteBuffer[] bbs) throws IOException {
		// A gathering channel takes all buffers per call; writing repeats until a call writes
		// nothing.
		if (channel instanceof GatheringByteChannel) {
			GatheringByteChannel gc = (GatheringByteChannel)channel;
			while (gc.write(bbs) > 0);
		}
		else {
			for (int i=0; i<bbs.length; i++) {
				while (bbs[i].hasRemaining()) {
					channel.write(bbs[i]);
				}
			}
		}
	}

}
