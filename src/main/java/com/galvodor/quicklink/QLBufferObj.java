package com.galvodor.quicklink;

/**
 * Bytes of one request or reply, with the wait budget of its send.
 */
class QLBufferObj {
	byte[] Buffer;
	int BufferLength;
	int TimeoutVal;
}
