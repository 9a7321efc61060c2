/*
 * Computes a 16-bit CRC, most significant bit first, with polynomial 0x1021, initial value 0 and
 * no final XOR.
 */
package com.dorrivex.sofo.app2.control2.Helper;

public class CRC16 {
	
	private static final int CRC_16_POLYNOMIALS = 0x1021;
	
	/**
	 * 校验数据
	 * @param bytes
	 * @return
	 */
	public static int check(byte[] bytes){
		if(bytes == null || bytes.length == 0)
			return 0;
		int crc = 0;
		for(int i = 0 ; i < bytes.length ; i ++)
			crc = calcByte(crc,bytes[i]);
		return crc;
	}
	
	private static int calcByte(int crcIntermediate, int b) {
	      // A negative byte's extra high bits only shift further left and are masked off at the
	      // end.
	      crcIntermediate ^= b <<8;
	      for (int j = 0; j < 8; j++) {
	       if ((crcIntermediate & 0x8000) == 0x8000) {
	        crcIntermediate = (crcIntermediate << 1) ^ CRC_16_POLYNOMIALS;
	       } else {
	        crcIntermediate = crcIntermediate << 1;
	       }
	    }
	    return crcIntermediate & 0xffff;
	}
	
	
}
