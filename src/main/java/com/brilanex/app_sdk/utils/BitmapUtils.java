/*
 * Converts raw pixel bytes into Bitmaps and writes them as PNG files; both byteArrayToPNG
 * overloads end in saveBitmap.
 */
package com.brilanex.app_sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;

public class BitmapUtils {
	/**
	 * Input is in RGBA order, 4 bytes per pixel; a 2x2 image needs 16 bytes, and pixel 1 takes red
	 * from data[4] and alpha from data[7]. Shorter input throws ArrayStoreException.
	 */
	public static Bitmap generateBitmapFromArrayRGBA(byte[] data, int width, int height){
		int dataLength = width*height*4;
		int[] pixels = new int[width*height];
		if(data.length < dataLength){
			throw ( new ArrayStoreException());
		}
		for(int i = 0;i<(width)*(height); i++){
			pixels[i] = Color.argb(data[i*4+3]&0xFF, data[i*4]&0xFF, data[i*4+1]&0xFF, data[i*4+2]&0xFF);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);  
	}
	
	public static void byteArrayToPNG(File file, byte[] data, int width, int height){
		Bitmap bmp = generateBitmapFromArrayRGBA(data, width, height);
		saveBitmap(file, bmp);
	}
	
	public static void saveBitmap(File file, Bitmap bmp){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 is ignored; failures are only printed.
			bmp.compress(Bitmap.CompressFormat.PNG, 100,fos);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(fos!=null) fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Bytes are copied without conversion, so the buffer must already hold the bitmap's ARGB_8888
	 * layout, width*height*4 bytes from its start.
	 */
	public static void byteArrayToPNG(File file, Buffer buffer, int width, int height){
		buffer.rewind();
		Bitmap bmp = Bitmap.createBitmap(width, height , Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buffer);
		saveBitmap(file, bmp);
	}
}
