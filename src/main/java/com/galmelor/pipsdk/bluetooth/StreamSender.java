package com.galmelor.pipsdk.bluetooth;

/**
 * Double buffering. Callers queue chunks into dataBuffer. The send loop moves them into sendBuffer
 * under the same monitor, then writes without holding it.
 */
public class StreamSender extends Sender {

	// Data buffer to hold consecutive serial data between sending updates
	private byte[] dataBuffer = new byte[1024];

	// chunkLengths contains the size of the separate chunks added to dataBuffer
	private int[] chunkLengths = new int[128];
	private int dataSize = 0;
	private int chunkCount = 0;
	
	// The buffers actually transmitted
	private byte[] sendBuffer = new byte[1024];
	private int[] sendChunkLengths = new int[128];
	private int sendChunkCount = 0;

	public StreamSender(StreamCommunicator comm) {
		super(comm);
	}

	/**
	 * Queues a byte array to be sent, after synchronizing appropriately.
	 * @param data Data to send.
	 * @param len Number of bytes to send.
	 */
	public synchronized void sendByteArray(byte[] data, int len) {
		// Between sends the queue holds at most 1024 bytes and 128 chunks. A caller that finds it
		// full waits for the send loop to take it, and the data is dropped once the channel closes.
		while (dataSize + len > dataBuffer.length || chunkCount == chunkLengths.length) {
			if (!com.isChannelConnected())
				return;
			try {
				wait(250);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		System.arraycopy(data, 0, dataBuffer, dataSize, len);
		chunkLengths[chunkCount] = len;
		dataSize += len;
		chunkCount++;
	}

	public synchronized void copyBuffers() {
		// Copy the lists from communication into the transmit lists
		System.arraycopy(dataBuffer,0,sendBuffer,0,dataSize);	// Copy the data
		System.arraycopy(chunkLengths, 0, sendChunkLengths, 0, chunkCount);	// Copy the chunks
		sendChunkCount = chunkCount;	// Total number of chunks to send
		// Reset the communication channel
		dataSize = 0;	// Reset the data
		chunkCount = 0;	// Reset the number of chunks
		notifyAll();	// Wake callers waiting for room
	}

	public synchronized void reset() {
		dataSize = 0;
		chunkCount = 0;
	}

	public void sendLoop() throws Exception {
		// Each chunk is written byte by byte and flushed on its own, so chunk boundaries become
		// flushes. An empty queue sleeps 250 ms.
		if(chunkCount > 0) {
			copyBuffers();
			int dataIdx = 0;
			for(int chunkIdx = 0; chunkIdx < sendChunkCount; chunkIdx++) {
				// Send a chunk of data
				int sentDataSize = 0;
				while(sentDataSize < sendChunkLengths[chunkIdx]) {
					dataout.write(sendBuffer[dataIdx]);
					dataIdx++; sentDataSize++;
				}
				dataout.flush();
			}
		} else {
			Thread.sleep(250);
		}
	}

}
