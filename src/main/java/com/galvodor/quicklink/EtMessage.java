package com.galvodor.quicklink;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Data class is used for performing QuickLink2 messages
 * the class is comprised of; 1) message header, defining reference, linkId and dataSize followed by
 * 2) the data content
 */

class EtMessage {

	/**
	 * Little-endian layout: a 24-byte header of three 8-byte fields (reference, id, data size in
	 * bytes), then data in 8-byte elements. Data element n starts at byte 24 + 8n.
	 */
	private ByteBuffer	m_byteBuffer;

	private static final int QL_MESSAGE_SIZE_OF_HEADER 		= 24; // this is the size of the header in bytes, i.e. the first 24 bytes before data element(s)
	private static final int QL_MESSAGE_SIZE_OF_ELEMENT		= 8; // this is the size of one data element in bytes

	private static final int QL_MESSAGE_REFERENCE_INDEX 	= 0; // this is the data element index in which reference is stored
	private static final int QL_MESSAGE_ID_INDEX 			= 1; // this is the data element index in which the linkId is stored
	private static final int QL_MESSAGE_DATA_SIZE_INDEX 	= 2; // this is the data element index in which the dataSize is stored

	// Unknown/None
	public static final long QL_MESSAGE_ID_NONE         			= 0;

	// ********************************************************************************
	// General (Device & API) MI
	// ********************************************************************************

	public static final long QL_MESSAGE_ID_EXIT                 	= 1;
	public static final long QL_MESSAGE_ID_RESET_USB 				= 2;

	public static final long QL_MESSAGE_ID_LOOPBACK_QUEUED 			= 3;
	public static final long QL_MESSAGE_ID_LOOPBACK_NON_QUEUED 		= 4;

	public static final long QL_MESSAGE_ID_SET_PSEUDO_CAMERA_IMAGE 	= 5;

	public static final long QL_MESSAGE_ID_TEST_LOG 				 = 6;
	public static final long QL_MESSAGE_ID_TOGGLE_SENSOR_CAPTURE = 7;


	public static final long QL_MESSAGE_ID_CLEAR_MESSAGE_QUEUE		= 12;
	public static final long QL_MESSAGE_ID_SET_TIME					= 13;

	public static final long QL_MESSAGE_ID_GET_APPLICATION_INFO		= 23;


	// ********************************************************************************
	// API (Client) MI
	// ********************************************************************************

	public static final long QL_MESSAGE_ID_API_EXPORTSETTINGS		= 65536;
	public static final long QL_MESSAGE_ID_API_IMPORTSETTINGS		= 65537;


	// ********************************************************************************
	// Device MI
	// ********************************************************************************
	public static final long QL_MESSAGE_ID_DEVICE_GETINFO	    	= 65538;
	public static final long QL_MESSAGE_ID_DEVICE_GETSTATUS	    	= 65539;
	public static final long QL_MESSAGE_ID_DEVICE_EXPORTSETTINGS_ALL     = 65540;
	public static final long QL_MESSAGE_ID_DEVICE_IMPORTSETTINGS        = 65541;
	public static final long QL_MESSAGE_ID_DEVICE_ISSETTINGSUPPORTED    = 65542;
	public static final long QL_MESSAGE_ID_DEVICE_START		    	= 65543;
	public static final long QL_MESSAGE_ID_DEVICE_STOP	    		= 65544;

	public static final long QL_MESSAGE_ID_DEVICE_SETINDICATOR			= 65545;
	public static final long QL_MESSAGE_ID_DEVICE_GETINDICATOR			= 65546;

	public static final long QL_MESSAGE_ID_DEVICE_APPLYCALIBRATION			= 65547;

	public static final long QL_MESSAGE_ID_DEVICE_CALIBRATEEYERADIUS       = 65548;

	// ********************************************************************************
	// Calibration MI
	// ********************************************************************************
	public static final long QL_MESSAGE_ID_CALIBRATION_INITIALIZE= 65549;
	public static final long QL_MESSAGE_ID_CALIBRATION_GETTARGETS= 65550;
	public static final long QL_MESSAGE_ID_CALIBRATION_CALIBRATE	= 65551;
	public static final long QL_MESSAGE_ID_CALIBRATION_GETSCORING= 65552;
	public static final long QL_MESSAGE_ID_CALIBRATION_GETSTATUS= 65553;
	public static final long QL_MESSAGE_ID_CALIBRATION_FINALIZE	= 65554;
	public static final long QL_MESSAGE_ID_CALIBRATION_CANCEL	= 65555;

	public static final long QL_MESSAGE_ID_DEVICE_EXPORTSETTINGS_INDIVIDUAL	= 65556;

	public static final long QL_MESSAGE_ID_CALIBRATION_DETECTFOCUSEDTARGET = 65575;


	// ********************************************************************************
	// Calibration MI
	// ********************************************************************************
	public static final long QL_MESSAGE_ID_CALIBRATION_CALIBRATE_DONE	= 131072;

	// ********************************************************************************
	// Log MI
	// ********************************************************************************
	public static final long QL_MESSAGE_ID_LOG_ENTRY	= 131073;

	// ********************************************************************************
	// Tracking MI
	// ********************************************************************************
	public static final long QL_MESSAGE_ID_DEVICE_FRAME = 131074;
	public static final long QL_MESSAGE_ID_DEVICE_FRAME_PIXEL_DATA = 131075;

public static final long QL_MESSAGE_ID_SENSOR_FRAME_PIXEL_DATA = 131076;


	public static final long QL_MESSAGE_ID_DEVICE_PROCESS_ONE_FRAME = 196608;
	public static final long QL_MESSAGE_ID_DEVICE_SEND_SENSOR_FRAME = 196609;

	// Utility
	public static int GetNumElements(int lengthBytes) {
		// Rounds up to whole elements. For example, 13 bytes becomes 16, which is 2 elements; 0
		// gives 0.
		int length = lengthBytes;
		while(length % QL_MESSAGE_SIZE_OF_ELEMENT != 0) {
			length++;
		}
		return length / QL_MESSAGE_SIZE_OF_ELEMENT;
	}
	public static int GetStringLengthElements(String dataString) {
		// The +1 counts the terminating zero byte. A 7-char string fits one element, while 8 chars
		// need two.
		return GetNumElements(dataString.length()+1);
	}
	public static int GetStringLengthElementBytes(String dataString) {
		return GetNumElementBytes(dataString.length()+1);
	}
	public static int GetNumElementBytes(int lengthBytes) {
		return GetNumElements(lengthBytes) * QL_MESSAGE_SIZE_OF_ELEMENT;
	}
	public static int GetSizeOfElement() {
		return QL_MESSAGE_SIZE_OF_ELEMENT;
	}
	public byte[] GetArray() {
		// Returns the whole backing array, header included. For a wrapped buffer the message
		// begins at arrayOffset, not index 0, and array() throws for direct or read-only buffers.
		return m_byteBuffer.array();
	}

	// Constructors
	// - Sets the header and the first position
	public EtMessage(long linkId, long dataSize) {
		if(linkId < 0 || dataSize < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		// dataSize counts elements, but the header stores bytes. For example, dataSize 3 gives 24
		// data bytes, a 48-byte buffer and a size field of 24.
		long dataBytes = dataSize * QL_MESSAGE_SIZE_OF_ELEMENT;
		m_byteBuffer = ByteBuffer.allocate((int) (QL_MESSAGE_SIZE_OF_HEADER + dataBytes));
		// Must precede every multi-byte put, because allocate starts big-endian.
		m_byteBuffer.order(ByteOrder.LITTLE_ENDIAN); // set endianess
		// The reference is always written as 0 here.
		m_byteBuffer.putLong(QL_MESSAGE_REFERENCE_INDEX * QL_MESSAGE_SIZE_OF_ELEMENT, 0);
		m_byteBuffer.putLong(QL_MESSAGE_ID_INDEX * QL_MESSAGE_SIZE_OF_ELEMENT, linkId);
		m_byteBuffer.putLong(QL_MESSAGE_DATA_SIZE_INDEX * QL_MESSAGE_SIZE_OF_ELEMENT, dataBytes);
		((Buffer) m_byteBuffer).position(QL_MESSAGE_SIZE_OF_HEADER);
	}

	// wrap a message around a ByteBuffer that should begin with the message header and then its content immediately after
	// - Sets the first position to be the beginning of the data (the first element)
	public EtMessage(ByteBuffer byteBuffer) {
		if(byteBuffer == null) {
			throw new java.lang.IllegalArgumentException();
		}
		// The message starts at the caller's current position, and the caller's position is not
		// moved. Order is set again because slice returns a big-endian buffer.
		m_byteBuffer = byteBuffer.slice();
		m_byteBuffer.order(ByteOrder.LITTLE_ENDIAN); // set endianess
		// Only the header length is checked; the stored data size is not compared with capacity.
		if(m_byteBuffer.capacity() < QL_MESSAGE_SIZE_OF_HEADER) {
			throw new java.lang.IllegalArgumentException();
		}
		((Buffer) m_byteBuffer).position(QL_MESSAGE_SIZE_OF_HEADER);
	}
	// Copy Constructor
	// - Initializes a shallow copy of the EtMessage passed in; i.e. the underlying buffer is the same as the buffer of the original message, however, the position and limit are independent
	public EtMessage(EtMessage src) {
		// Shares content with src, so writes show in both. duplicate also resets the byte order to
		// big-endian.
		m_byteBuffer = src.m_byteBuffer.duplicate();
		m_byteBuffer.order(ByteOrder.LITTLE_ENDIAN); // set endianess
		if(m_byteBuffer.capacity() < QL_MESSAGE_SIZE_OF_HEADER) {
			throw new java.lang.IllegalArgumentException();
		}
		((Buffer) m_byteBuffer).position(QL_MESSAGE_SIZE_OF_HEADER);
	}

	// Header Get Functions
	public long GetReference() {
		// Absolute header reads never move the position.
		return m_byteBuffer.getLong(QL_MESSAGE_REFERENCE_INDEX * QL_MESSAGE_SIZE_OF_ELEMENT);
	} /**< @return reference */
	public long GetId() {
		return m_byteBuffer.getLong(QL_MESSAGE_ID_INDEX * QL_MESSAGE_SIZE_OF_ELEMENT);
	} /**< @return link id */
	public long GetDataSize() {
		return m_byteBuffer.getLong(QL_MESSAGE_DATA_SIZE_INDEX * QL_MESSAGE_SIZE_OF_ELEMENT);
	} /**< @return data size in bytes */

	// Data Get Functions - Relative Read
	public long GetDataLong() {
		// Relative reads advance by the type's width: 8 for long and double, 4 for int, 2 for
		// char, 1 for byte. Only 8-byte reads keep the position on an element boundary.
		return m_byteBuffer.getLong();
	}
	public double GetDataDouble() {
		return m_byteBuffer.getDouble();
	}
	public char GetDataChar() {
		return m_byteBuffer.getChar();
	}
	public int GetDataInt() {
		return m_byteBuffer.getInt();
	}
	public byte GetDataByte() {
		return m_byteBuffer.get();
	}
	public String GetDataString()
	{
		// The position becomes an element index by truncating division. The position then advances
		// by the padded string size, e.g. 5 chars become 6 bytes, which rounds to 8.
		String sResult = GetDataString((m_byteBuffer.position() - QL_MESSAGE_SIZE_OF_HEADER)/QL_MESSAGE_SIZE_OF_ELEMENT);
		int readBytes = GetNumElementBytes(sResult.length()+1);
		((Buffer) m_byteBuffer).position(m_byteBuffer.position() + readBytes);
		return sResult;
	}

	public byte[] GetDataBytes(int numBytes) {
		// Advances by numBytes rounded to whole elements, e.g. 10 becomes 16.
		byte[] bytes = GetDataBytes((m_byteBuffer.position() - QL_MESSAGE_SIZE_OF_HEADER)/QL_MESSAGE_SIZE_OF_ELEMENT, numBytes);
		int totalNumBytes = GetNumElementBytes(numBytes);
		((Buffer) m_byteBuffer).position(m_byteBuffer.position() + totalNumBytes);
		return bytes;
	}
	public ByteBuffer GetDataByteBuffer(int numBytes) {
		// The slice shares content, starts at the current position and is big-endian. limit throws
		// IllegalArgumentException if numBytes exceeds the remaining bytes.
		ByteBuffer byteBuffer = m_byteBuffer.slice();
		((Buffer) byteBuffer).limit(numBytes);
		int totalNumBytes = GetNumElementBytes(numBytes);
		((Buffer) m_byteBuffer).position(m_byteBuffer.position() + totalNumBytes);
		return byteBuffer;
	}

	//// Data Get Functions - Indexing (the argument is the element index from which to read the data... start at index 0)
	// These functions are needed to read data when the index within the element array is needed
	public long GetDataLong(int dataElementOffset) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		// Absolute offset: element 0 is byte 24, whatever the current position.
		return m_byteBuffer.getLong(QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT));
	}
	public double GetDataDouble(int dataElementOffset) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		return m_byteBuffer.getDouble(QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT));
	}
	public String GetDataString(int dataElementOffset) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		int index = QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT);
		String data = new String();
		// Each byte maps straight to a char with no charset decoding. Without a zero byte before
		// the limit, get throws IndexOutOfBoundsException.
		byte currentChar = m_byteBuffer.get(index++);
		while(currentChar != '\0') {
			data += (char) currentChar;
			currentChar = m_byteBuffer.get(index++);
		}
		return data;
	}
	public String GetDataStringSize(int stringSize) {
		// Reads exactly stringSize bytes with no terminator or padding, so the position can end
		// off an element boundary.
		if(m_byteBuffer.position() + stringSize > m_byteBuffer.capacity()) {
			throw new java.lang.IllegalArgumentException();
		}
		String data = new String();
		for(int i = 0; i < stringSize; i++) {
			data += (char) m_byteBuffer.get();
		}
		return data;
	}
	public byte[] GetDataBytes(int dataElementOffset, int numBytes) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		int index = QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT);
		// Adding arrayOffset makes a sliced buffer copy from its own start. copyOfRange pads with
		// zeros past the array end, and the result never shares storage with the message.
		int startIndex = m_byteBuffer.arrayOffset() + index;
		int endIndex   = m_byteBuffer.arrayOffset() + index + numBytes;
		byte[] data = Arrays.copyOfRange(m_byteBuffer.array(), startIndex, endIndex);
		return data;
	}
	public ByteBuffer GetDataByteBuffer(int dataElementOffset, int numBytes) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException("dataElementOffset: " + dataElementOffset);
		}
		// The position is moved only to take the slice and then restored, so relative reads are
		// unaffected. The slice is big-endian.
		int prevPosition = m_byteBuffer.position();
		((Buffer) m_byteBuffer).position(QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT));
		ByteBuffer data = m_byteBuffer.slice();
		((Buffer) data).limit(numBytes);
		((Buffer) m_byteBuffer).position(prevPosition);
		return data;
	}

	// Read functions (SETTING THE READ POSITION)
	public void SetReadPosition(int dataElementOffset) { // Absolute read position, which is why you must pass in the index
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		((Buffer) m_byteBuffer).position(QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT));
	}

	// Data Set Functions - Relative Write
	public void SetDataLong(long data) {
		// Relative 8-byte writes keep the position on an element boundary.
		m_byteBuffer.putLong(data);
	}
	public void SetDataDouble(double data) {
		m_byteBuffer.putDouble(data);
	}
	public void SetDataString(String dataString) {
		int currentIndex = m_byteBuffer.position();
		int offset = (currentIndex - QL_MESSAGE_SIZE_OF_HEADER)/QL_MESSAGE_SIZE_OF_ELEMENT;
		// SetDataString(int, String) returns elements, so the position advances by that count
		// times 8. For example, "abc" gives 1 element, which is 8 bytes.
		int writtenBytes = SetDataString(offset , dataString);
		((Buffer) m_byteBuffer).position(currentIndex + (writtenBytes * QL_MESSAGE_SIZE_OF_ELEMENT));
	}
	public void SetDataBytes(byte[] dataBytes) {
		int currentIndex = m_byteBuffer.position();
		int offset = (currentIndex - QL_MESSAGE_SIZE_OF_HEADER)/QL_MESSAGE_SIZE_OF_ELEMENT;
		int writtenBytes = SetDataBytes(offset , dataBytes);
		((Buffer) m_byteBuffer).position(currentIndex + (writtenBytes * QL_MESSAGE_SIZE_OF_ELEMENT));
	}

	// Data Set Functions - Absolute Write Using Index
	public void SetDataLong(int dataElementOffset, long data) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		m_byteBuffer.putLong(QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT), data);
	}
	public void SetDataDouble(int dataElementOffset, double data) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		m_byteBuffer.putDouble(QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT), data);
	}
	public int SetDataString(int dataElementOffset, String dataString) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		int currentIndex = QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT);
		int writeIndex = currentIndex;
		byte[] stringBytes;
		try {
			// US-ASCII replaces unmappable characters with '?'.
			stringBytes = dataString.getBytes("US-ASCII");
			for(int i = 0; i < stringBytes.length; i++) {
				m_byteBuffer.put(writeIndex++, stringBytes[i]);
			}
			m_byteBuffer.put(writeIndex++, (byte)0); // always add null character
			while(writeIndex % QL_MESSAGE_SIZE_OF_ELEMENT != 0) { // need to round-up to nearest multiple of QL_MESSAGE_SIZE_OF_ELEMENT
				m_byteBuffer.put(writeIndex++, (byte)0); // pad extra space in rounding to multiple of QL_MESSAGE_SIZE_OF_ELEMENT with null characters
			}
			// currentIndex is always 24 + 8n, so padding to a multiple of 8 gives whole elements.
			// For example, "abcdefgh" writes 8 + 1 + 7 = 16 bytes, which is 2 elements.
			int writtenBytes = writeIndex - currentIndex;
			int writtenElements = writtenBytes/QL_MESSAGE_SIZE_OF_ELEMENT;
			return writtenElements;

		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support US-ASCII. Returning 0 here would leave a relative
			// caller's position unchanged.
			e.printStackTrace();
		}
		return 0;
	}

	public int SetDataBytes(int dataElementOffset, byte[] dataBytes) {
		if(dataElementOffset < 0) {
			throw new java.lang.IllegalArgumentException();
		}
		int currentIndex = QL_MESSAGE_SIZE_OF_HEADER + (dataElementOffset * QL_MESSAGE_SIZE_OF_ELEMENT);
		int writeIndex = currentIndex;
		for(int i = 0; i < dataBytes.length; i++) {
			m_byteBuffer.put(writeIndex++, dataBytes[i]);
		}
		while(writeIndex % QL_MESSAGE_SIZE_OF_ELEMENT != 0) { // need to round-up to nearest multiple of QL_MESSAGE_SIZE_OF_ELEMENT
			m_byteBuffer.put(writeIndex++, (byte)0); // pad extra space with null characters
		}
		// An empty array writes nothing and returns 0. For example, 10 bytes pad to 16, which is 2
		// elements.
		int writtenBytes = writeIndex - currentIndex;
		int writtenElements = writtenBytes/QL_MESSAGE_SIZE_OF_ELEMENT;
		return writtenElements;
	}
}
