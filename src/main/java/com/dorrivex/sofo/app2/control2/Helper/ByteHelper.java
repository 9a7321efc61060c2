/*
 * Builds command frames and does the byte conversions they need. A frame is 0x55, a one-byte total
 * length, a command, a sub-command, a header checksum, optional little-endian 4-byte Start and End
 * addresses, the payload, and a CRC16 of all earlier bytes sent low byte first. makeData builds
 * any such frame, and two other methods hard-code specific ones.
 */
package com.dorrivex.sofo.app2.control2.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteHelper {
	public static final byte START_CODE = 0x55;

	/**
	 * 生成数据帧：起始码 + 长度 + 命令 + 子命令 + 头部校验和 + [Start][End](如果有) + [数据] + CRC16
	 * 
	 * @param group 命令
	 * @param command 子命令
	 * @param startAddress Start 值，小于0时不写入 Start/End
	 * @param payload 数据
	 */
	public static byte[] makeData(byte group, byte command, int startAddress, byte[] payload) {
		// 7 is five header bytes plus two CRC bytes, and Start and End add eight more, so a 4-byte
		// payload with an address gives 19.
		int length = 7;
		if (startAddress >= 0) {
			length = 15;
		}
		if (payload != null) {
			length += payload.length;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream(); 
		try {
			out.write(START_CODE);
			// Only the low 8 bits of length are written, so the field can hold totals up to 255.
			out.write(length);
			out.write(group);
			out.write(command);
			byte[] headerByte = out.toByteArray();
			byte headerChecksum = getHeaderChecksumByte(headerByte);
			out.write(headerChecksum);
			if (startAddress >= 0) {
				out.write(toByte(startAddress,true));
				// End is the last address the payload covers: Start 0x100 with 4 bytes gives
				// 0x103, and with no payload End is Start - 1.
				out.write(toByte(startAddress + (payload == null ? 0 : payload.length) - 1,true));
			}
			if (payload != null) {
				out.write(payload);
			}
			byte[] payloadByte = out.toByteArray();
			// The CRC covers every byte written so far, including the header checksum and the
			// addresses.
			int crc16 = CRC16.check(payloadByte);
			byte[] crc16Byte = toByte(crc16,true);
			// The CRC fits in 16 bits, so of its little-endian encoding only the low two bytes are
			// sent, low byte first.
			out.write(crc16Byte[0]);
			out.write(crc16Byte[1]);
			out.flush();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	/*
	头部校验和：
	1).累加和(sum)
	将头部各字节累加
	
	2).取补(修正和）
	即对Sum取补，即~Sum+1，取低8位
	*/
	
	private static byte getHeaderChecksumByte(byte[] byteData) {
        int sum = 0;
        for(int i = 0; i < byteData.length ; i++) {
        	sum += byteData[i];
        }
        // Summing signed bytes only changes bits that the cast drops, and ~sum + 1 is -sum. For
        // 0x55 0x0F 0x02 0x00 the sum is 0x66 and the checksum is 0x9A, so the five bytes total
        // 0x100.
        return (byte) (~sum + 1);
	}
	
	
	
	
	
	
	
	/*******************************************************************************/
	
	public static byte[] getVerifyApImageCRC16(int startAddress, long endAddress){
		// Builds a fixed 15-byte frame with command 0x02/0x00 and no payload, where End is given
		// directly and the long is cut to its low 32 bits. If a write fails, it returns the bytes
		// written so far.
		ByteArrayOutputStream stream= new ByteArrayOutputStream();
		try {
			stream.write(START_CODE);   				  //0x55  
			stream.write(0x0F);						    // 15
			stream.write(0x02);						    // Main-command -> 0x02
			stream.write(0x00);					        // sub-command -> 0x00
			
			byte[] headerByte = stream.toByteArray();
			byte headerChecksum = getHeaderChecksumByte(headerByte);
			stream.write(headerChecksum);			    // Header checksum   
			
			stream.write(toByte(startAddress,true));
			stream.write(toByte((int) endAddress,true));
			
			byte[] payloadByte = stream.toByteArray();  // 计算CRC16
			int crc16 = CRC16.check(payloadByte);
			byte[] crc16Byte = toByte(crc16,true);
			
			stream.write(crc16Byte[0]);
			stream.write(crc16Byte[1]);
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stream.toByteArray();
	}
	
	/**Start +End 
	 * @param data    版本名称处理过后的 Byte []
	 * @param startAddress    Start 值
	 * @return
	 */

	public static byte[] getVerifyAPVersion(byte[] data, int startAddress) {

		// For non-null data this gives the same bytes as makeData((byte) 1, (byte) 1,
		// startAddress, data).
		int end = startAddress + data.length -1;
		int length = data.length +15 ;  //   header->5  ;  start +end ->8 ; [数据] ; crc -> 2 ;

		ByteArrayOutputStream stream= new ByteArrayOutputStream();
		try {

			stream.write(START_CODE);   				          //0x55  
			stream.write(length);						          //  有效数据长度+15
			stream.write(0x01);						              // versionApp Info Query -> 0x01   Main-command
			stream.write(0x01);						              //     版本查询      sub-command
			
			byte[] headerByte = stream.toByteArray();
			byte headerChecksum = getHeaderChecksumByte(headerByte);
			stream.write(headerChecksum);					     // Header checksum   

			stream.write(toByte(startAddress,true));           		     // Start
			stream.write(toByte(end,true));				         // End  

			stream.write(data);					                 // payload
			
            
			byte[] payloadByte = stream.toByteArray();           // 计算CRC16
			int crc16 = CRC16.check(payloadByte);
			byte[] crc16Byte = toByte(crc16,true);
			
			stream.write(crc16Byte[0]); 						 // 小端存储
			stream.write(crc16Byte[1]);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return stream.toByteArray();
	}
	 
	public static byte[] makeVerifyAPVersionPayload(String versionName, byte[] datas) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			//应用的CRC校验码4个字节 + 应用的大小4个字节 + 4个字节 + 版本名 + 4个字节结束标志
			//要求：小端存储
			bytes.write(toByte(CRC16.check(datas),true));
			bytes.write(toByte(datas.length,true));
			
			// This field is written big-endian, unlike the others: 08 00 00 00.
			bytes.write(toByte(1 << 27,false));
			
			// The name uses the default charset, so 10 data bytes and "1.0" give a 19-byte
			// payload.
			bytes.write(versionName.getBytes());
			bytes.write(toByte(0,true));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bytes.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes.toByteArray();
	}

	

	 
	/**
	 * int到byte[]
	 * @param number 值
	 * @param littleEndian true-小端 false-大端
	 * @return
	 */
	public static byte[] toByte(int number, boolean littleEndian){
	    byte[] result = new byte[4];
	    for(int i = 0 ; i < 4 ; i ++){
	        // Byte i comes from bit shift i*8 when little-endian or (3-i)*8 when big-endian:
	        // 0x12345678 gives 78 56 34 12 or 12 34 56 78.
	        result[i] = (byte) ((number >>> (littleEndian ? i : 4 - i - 1) * 8) & 0xFF);
	    }
	    return result;
	}
	
	public static byte[] toByte(int number){
    	return toByte(number,false);
    }
	 
	 /**
	 * 截取byte数组   不改变原数组
	 * @param b 原数组
	 * @param off 偏差值（索引）
	 * @return byte[]
	 */
	public static byte[] subArray(byte[] b,int off){
	    return subArray(b, off, b == null ? 0 : b.length);
	}
	
	/**
	 * 截取byte数组   不改变原数组
	 * @param b 原数组
	 * @param off 偏差值（索引）
	 * @param length 截取长度
	 * @return byte[]
	 */
	public static byte[] subArray(byte[] b, int off, int length){
	    // Null or empty input is returned as is, while an off outside the array or a non-positive
	    // length gives a new empty array.
	    if(b != null && b.length != 0){
	        if(off >= 0 && off < b.length && length > 0){
	            // It copies at most the bytes left after off: a 5-byte array with off 3 and length
	            // 10 gives 2 bytes.
	            int maxSize = b.length - off;
	             if((maxSize = Math.min(maxSize, length)) <= 0) return new byte[0];
	             byte[] buf = new byte[maxSize];
	             for(int i = 0 ; i < maxSize ; i ++)
	                 buf[i] = b[off++];
	             return buf;
	        }else return new byte[0];
	    }
	    return b;
	}


	/**
	 * byte to int（大端）
	 * */
	public static int toInt(byte... bytes) {
		if (bytes == null || bytes.length == 0) {
			return 0;
		}
		int result = 0;
		for (int i = 0; i < bytes.length; i++) {
			int offset = (bytes.length - 1 - i) * 8;
			// Each byte is read unsigned with the first one most significant, so 0x01 0x02 gives
			// 258.
			result += (bytes[i] & 0xFF) << offset;
		}
		return result;
	}
	
	/**
    * 打印二进制数据
    * */
    public static void printByteArray(String paramsName,byte[] ret) {
		System.out.print(paramsName + " = ");
		for (byte by : ret) {
			System.out.printf("0x%02X ", by);
		}
		System.out.println();

	}
}
