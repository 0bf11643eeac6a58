/*
 * Packs a color into the low 32 bits of a QLLong value: red in bits 24 to 31, green in 16 to 23,
 * blue in 8 to 15 and intensity in 0 to 7. Each setter keeps only the low 8 bits of its argument
 * and replaces its own byte, so set(0x12, 0x34, 0x56, 0x78) yields 0x12345678 and setRed(0x1FF)
 * stores 0xFF.
 */
package com.galvodor.quicklink;

public class QLColor extends QLLong {
	public QLColor() {
		super();
		this.set(0, 0, 0, 0);
	}
	
	public QLColor(long r, long g, long b, long i) {
		super();
		this.set(r, g, b, i);
	}
	
	public QLColor(QLColor color) {
		super();
		this.set(color);
	}
	
	public void set(long r, long g, long b, long i) {
		setRed(r);
		setGreen(g);
		setBlue(b);
		setIntensity(i);
	}
	
	/**
	 * Copies the packed value as a whole.
	 */
	public void set(QLColor color) {
		super.set(color.get());
	}
	
	@Override
	public String toString() {
		String result = "";
		// Prints the packed value in hex and then each channel in decimal, for example
		// [0x12345678] - r(18) g(52) b(86) i(120).
		result = result + String.format("[0x%08X] - ", super.get());
		result = result + String.format("r(%d) ", getRed());
		result = result + String.format("g(%d) ", getGreen());
		result = result + String.format("b(%d) ", getBlue());
		result = result + String.format("i(%d) ", getIntensity());
		return result;
	}
	
	public long getRed() {
		long mask = 0xFF;
		long result = super.get();
		result = result >> 24;
		result = result & mask;
		return result;
	}
	
	public long getGreen() {
		long mask = 0xFF;
		long result = super.get();
		result = result >> 16;
		result = result & mask;
		return result;
	}
	
	public long getBlue() {
		long mask = 0xFF;
		long result = super.get();
		result = result >> 8;
		result = result & mask;
		return result;
	}
	
	public long getIntensity() {
		long mask = 0xFF;
		long result = super.get();
		result = result & mask;
		return result;
	}
	
	public void setRed(long value) {
		long value1 = super.get();
		// Every clear mask fits in 32 bits, so each setter also zeroes any bits above 31; adding
		// after clearing acts as a bitwise OR because the target byte is already zero.
		long clearMask = 0x00FFFFFF;
		value1 = value1 & clearMask;
		
		long mask = 0x000000FF;
		long valMod = value & mask;
		valMod = valMod << 24;
		value1 = value1 + valMod;
		
		super.set(value1);
	}
	
	public void setGreen(long value) {
		long value1 = super.get();
		long clearMask = 0xFF00FFFFL;
		value1 = value1 & clearMask;
		
		long mask = 0x000000FF;
		long valMod = value & mask;
		valMod = valMod << 16;
		value1 = value1 + valMod;
		
		super.set(value1);
	}
	
	public void setBlue(long value) {
		long value1 = super.get();
		long clearMask = 0xFFFF00FFL;
		value1 = value1 & clearMask;
		
		long mask = 0x000000FF;
		long valMod =  value & mask;
		valMod = valMod << 8;
		value1 = value1 + valMod;
		
		super.set(value1);
	}
	
	public void setIntensity(long value) {
		long value1 = super.get();
		long clearMask = 0xFFFFFF00L;
		value1 = value1 & clearMask;
		
		long mask = 0x000000FF;
		long valMod =  value & mask;
		value1 = value1 + valMod;
		
		super.set(value1);
	}
}
