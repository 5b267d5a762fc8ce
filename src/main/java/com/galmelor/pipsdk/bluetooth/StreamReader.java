/*
 * Polls the buffered input on each reader cycle, copies up to one 2048-byte buffer of available
 * data under the shared communicator lock, and passes it to the communicator's stream handler
 * outside the lock.
 */
package com.galmelor.pipsdk.bluetooth;

public class StreamReader extends Reader {

	private byte[] buffer = new byte[2048];
	
	public StreamReader(StreamCommunicator comm) {
		super(comm);
	}

	@Override
	public void readerLoop() throws Exception {
		int offset = 0;
		int readLength = buffer.length;

		synchronized(Communicator.lock) {
			int len = bufferedInput.available();
			// Read at most one buffer and skip any excess input
			if(len >= readLength) {
				// With 3000 bytes available, the first 2048 are read and the remaining 952 are
				// skipped, so the newer excess is dropped.
				offset = len - readLength;
			} else {
				readLength = len;
			}
			if(readLength > 0) {
				bufferedInput.read(buffer, 0, readLength);
			}
			if(offset > 0) {
				bufferedInput.skip(offset);
			}
		}
		if(readLength > 0)
			((StreamCommunicator)communicator).handleStreamData(buffer, readLength);	
	}
}
