/*
 * Holds shared, mutable static settings: service base addresses, barcode format tags paired with
 * short codes and postfix strings, a flip-animation flag and a log tag.
 */
package com.bridetro.global;

public class Global {

	public static  String remoteBitmapUrl = "https://bitmaps.example/";
	public static  String remoteAPIUrl = "http://api.example/UserService.svc";
	
	public static String pdfFormatTag = "pdf417";
	public static String aztecCodeFormatTag = "azteccode";
	public static String qrCodeFormatTag = "qrcode";
	
	public static String pdfCode = "pdf";
	public static String aztecCode = "aztec";
	public static String qrCode = "qr";
	
	/**
	 * Each postfix pairs with the format tag of the same name above; the PDF417 and Aztec entries
	 * share one value.
	 */
	public static String postFixForPdfFormatTag = "7/6";
	public static String postFixForAztecCodeFormatTag = "7/6";
	public static String postFixForQrCodeFormatTag = "8/8";	
	
	public static boolean flipAnimationStatus = false;
	public static String TAG = "Pocket";
}
