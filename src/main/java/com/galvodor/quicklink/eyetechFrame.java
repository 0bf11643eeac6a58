/*
 * Builds and parses the framed byte format used on the link. NewFrame wraps a payload; the other
 * methods reassemble frames from a byte stream. The caller appends bytes with AddBuffer and calls
 * IsFrameReady until it returns 1. It then reads GetFrameType and GetFrameDataLength and takes the
 * payload with GetFrameData, which removes the frame from the buffer. IsFrameReady finds the "EY"
 * marker again after bad data, drops one byte or the whole buffer on a bad header or trailer, and
 * keeps a partial frame until more bytes arrive.
 */
package com.galvodor.quicklink;

class eyetechFrame 
{
	/**
	 * Holds unparsed bytes from m_head to m_tail. m_head is only ever set to 0, so frames are
	 * always parsed from index 0.
	 */
	private byte   m_buffer[];
	private int    m_currentBufferSize;
	private int    m_head;
	private int    m_tail;
	private int    m_type;
	private int    m_length;
	
	eyetechFrame()
	{
		m_buffer = new byte[65536]; 
		m_currentBufferSize = 65536;
		m_head = 0;
		m_tail = 0;
		m_type = 0;
		m_length = 0;
    }
	
	
	int AddBuffer(byte buffer[], int iLen)
	{
		if (m_buffer.length <= 0) 
		{
			m_buffer = new byte[65536];
			m_currentBufferSize = 65536;
		}
		// Free space is capacity minus buffered bytes, which is the room after m_tail. The strict
		// < means a chunk that exactly fills the space also causes growth. For example, with
		// capacity 65536, tail 65000 and 1000 new bytes, 536 are free, so capacity becomes 131072.
		int iTemp = m_currentBufferSize - (m_tail - m_head);
		if (iLen < iTemp) 
		{
			System.arraycopy(buffer, 0, m_buffer, m_tail, iLen);
			m_tail += iLen;
		} else 
		{
			// grow the buffer by at least 64 KB
			if (iLen > 65536)
				iTemp = iLen;
			else
				iTemp = 65536;
			byte temp[] = new byte[m_currentBufferSize + iTemp];
			System.arraycopy(m_buffer, 0, temp, 0, m_currentBufferSize);

			m_currentBufferSize += iTemp;
			m_buffer = null;
			m_buffer = temp;
			System.arraycopy(buffer, 0, m_buffer, m_tail, iLen);
			m_tail += iLen;

		}
		return 0;
	}
	
	
	int IsFrameReady()
	{
		int iRet= 0; 
		if(m_currentBufferSize <= 0)
	      iRet= 0;
		else
		{
			// a frame needs at least the 16-byte header and the 2-byte trailer
			if(m_tail - m_head < 18)
			{
				iRet= 0;
			}
			else
			{
		       // scan for the start of a frame
		       int i= m_head;
		       // If no "EY" starts before the last two bytes, the whole buffer is emptied.
		       while(i < m_tail-2)
		       {
		    	   if(m_buffer[i] == 'E' && m_buffer[i+1] == 'Y')
		    	   {
		    		   break;
		    	   }
		    	   i++;
		       }
		       if(i >= m_tail-2)
		       {
		    	   iRet= 0;
		    	   ResetFrame();
		       }
		       else
		       {
		    	   // Moves the marker to index 0, so the offsets used below are absolute.
		    	   if(i != 0)
		    	   {
			    	  int iLen= m_tail-i;
			    	  System.arraycopy(m_buffer, i, m_buffer, 0, iLen);
			    	  m_tail= iLen;
		    	   }
		    	   int checksum= 0;
		    	   int temp;
		    	   for(i= 0; i < 12; i++)
		    	   {
                        temp= m_buffer[i] & 0xff;
                       checksum+= temp;
	               }
		    	   // stored checksum, little-endian in bytes 12..15
		    	   int len= 0;
		    	   for (i = 15; i >= 12; i--)
		    	   {
		    		   temp= m_buffer[i] & 0xff;
		    		   len+= temp;
		    		   if(i != 12)
		    	         len= len << 8;
		    	   }
		    	   // Dropping the leading 'E' makes the next call search for the following marker.
		    	   if(len != checksum)
		    	   {
		    		    // drop one byte and try again later
		    	    	int nbyte= m_tail-1;
		    	    	System.arraycopy(m_buffer, 1, m_buffer, 0, nbyte);
		    	    	m_tail--;
		    	    	iRet= 0;
		    	    	return iRet;
		    	   }
		    	   // payload length, little-endian in bytes 4..7
		    	   int iLen=0;
		    	   for (i = 7; i >= 4; i--)
		    	   {
		    		  temp= m_buffer[i] & 0xff;
		    		  iLen|= temp;
		    		  if(i != 4)
		    	         iLen= iLen << 8;
		    	   }
		    	   // A length with the top bit set reads as negative and empties the buffer. A
		    	   // length larger than the bytes after the header and trailer keeps everything
		    	   // for more data.
		    	   if(iLen < 0)
		    	   {
		    		   iRet= 0;
		    		   ResetFrame();
		    	   }
		    	   else if(iLen > m_tail - 16 - 2)
		    	   {
		    		   iRet= 0;
		    	   }
		    	   else
		    	   {
		    		   i= 16 + iLen;
		    		   if(m_buffer[i] != 'Y')
		    		   {
		    			   iRet= 0;
		    			   ResetFrame();
		    		   }
		    		   else if(m_buffer[i+1] != 'E')
		    		   {
		    			   iRet= 0;
		    			   ResetFrame();
		    		   }
		    		   else
		    		   {
		    		      // frame type, little-endian 16-bit value in bytes 2..3
		    		      int temp1;
		    		      iRet= 0;
		    		      for (i = 3; i >= 2; i--)
			    	      {
			    		     temp1= m_buffer[i] & 0xff;
			    		     temp1 &= 0xff;
			    		     iRet|= temp1;
			    		     if(i != 2)
			    		     {
			    	             iRet= iRet << 8;
			    		     }
			    	      }
		    		      // The cast keeps the type as signed 16-bit, so values of 0x8000 and
		    		      // above come back negative. For example, the 19-byte frame from
		    		      // NewFrame(cmd, 1, 1, 0) passes: length 1 is at most 19 - 18, the
		    		      // trailer sits at 17 and 18, and the type is 1.
		    		      m_type= (short)iRet;
		    		      m_length= iLen;
		    		      iRet= 1;
		    		   }
		    	   }
		       }
		    }
		}
		return iRet;
	}
	
	int GetFrameType()
	{
		return(m_type);
	}
	int GetFrameDataLength()
	{
		return(m_length);
	}
	/**
	 * Call only after IsFrameReady returned 1. Any bytes after this frame move to the front.
	 */
	byte[] GetFrameData()
	{
		byte data[]= new byte[m_length];
		System.arraycopy(m_buffer, 16, data, 0, m_length);
		// For example, with a 19-byte frame and 5 more bytes buffered, m_tail goes from 24 to 5
		// and those 5 bytes move to index 0.
		m_tail-= 16 + m_length + 2;
		System.arraycopy(m_buffer, 16 + m_length + 2, m_buffer, 0, m_tail);
		return(data);
	}
	
	// header: "EY", type (2 bytes), length (4), id (4), checksum of the first 12 bytes (4);
	// then the payload and the trailer "YE", all values little-endian
	byte[] NewFrame(byte data[], int len, int frametype, int id)
	{
		// When len is positive it must not exceed data.length. The frame is always 18 bytes longer
		// than len.
		byte frame[]= new byte[len+16+2];
		int index= 0;
		frame[index]= 'E'; index++;
		frame[index]= 'Y'; index++;
		int i= frametype;
		for(int j=0; j < 2; j++)
		{
			frame[index]= (byte)(i & 0xff);
			i= i >> 8;
		    index++;
		}
		i= len;
		for(int j= 0; j < 4; j++)
		{
			frame[index]= (byte)(i & 0xff);
			i= i >> 8;
		    index++;
		}
		i= id;
		for(int j= 0; j < 4; j++)
		{
			frame[index]= (byte)(i & 0xff);
			i= i >> 8;
		    index++;
		}
		// The checksum is the sum of the first 12 bytes, so it never exceeds 3060 and its top two
		// bytes are zero. For example, type 1, length 1 and id 0 give 'E' 69 + 'Y' 89 + 1 + 1 =
		// 160.
		int checksum= 0;
		int temp= 0;
		for(i= 0; i < 12; i++)
		{
    	    temp= frame[i] & 0xff;
    	    checksum+= temp;
	    }
		i= checksum;
		for(int j= 0; j < 4; j++)
		{
			frame[index]= (byte)(i & 0xff);
			i= i >> 8;
		    index++;
		}
		if(len > 0)
		{
	       System.arraycopy(data, 0, frame, 16, len);
		}
		frame[len+16]= 'Y';
		frame[len+17]= 'E'; 
		return(frame);
	}
	/**
	 * Empties the buffer but keeps its grown capacity.
	 */
	void ResetFrame()
	{
		m_head = 0;
		m_tail = 0;
	}
}
