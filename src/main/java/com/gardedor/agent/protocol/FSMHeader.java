package com.gardedor.agent.protocol;

import com.gardedor.agent.utils.FS2Logger;

import java.nio.ByteBuffer;

/**
 * Fixed 26-byte header: 2-byte magic, 2-byte type, 3-byte csize, 3-byte osize, 8-byte tid, 8-byte
 * extData.
 */
public class FSMHeader
{
	private short magic;
	private int type;
	
	private int csize;
	private int osize;
	
	private long tid;
	private long extData;
	
	/**
	 * Reads 26 bytes from the current position and throws BufferUnderflowException if fewer
	 * remain; it always returns true.
	 */
	public boolean parse(ByteBuffer buffer)
	{		
		magic = buffer.getShort();
		// Masking keeps type unsigned, in the range 0..65535.
		type = buffer.getShort() & 0xFFFF;
		byte[] bcsize = new byte[3];
		buffer.get(bcsize);
		
		byte[] bosize = new byte[3];
		buffer.get(bosize);

		// The 3-byte sizes are built most significant byte first, whatever the buffer order; for
		// example 01 02 03 gives 66051, and the maximum is 16777215.
		csize = (bcsize[0] & 0xFF) << 16 | (bcsize[1] & 0xFF) << 8 | (bcsize[2] & 0xFF) << 0;
		osize = (bosize[0] & 0xFF) << 16 | (bosize[1] & 0xFF) << 8 | (bosize[2] & 0xFF) << 0;
		
		tid = buffer.getLong();
		extData = buffer.getLong();
		
		return true;
	}
	
	public void print()
	{
		FS2Logger.finest( String.format("HEADER MGC=%s T=%s CS=%d OS=%d TID=%d ED=%s", Integer.toHexString(magic), Integer.toHexString(type), csize, osize, tid, Long.toHexString(extData)));
	}
	
	public short getMagic()
	{
		return magic;
	}

	public int getType()
	{
		return type;
	}

	public int getCsize()
	{
		return csize;
	}

	public int getOsize()
	{
		return osize;
	}

	public long getTid()
	{
		return tid;
	}

	public long getExtData()
	{
		return extData;
	}
}
