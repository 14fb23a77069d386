/*
 * Wraps the native library abkestrel_hdlc_jni: strings and fixed command frames are encoded to
 * byte arrays, and incoming bytes are decoded one at a time. After each encoding call, the wrapper
 * asks the native side for the byte count and stores it in encoded_bytes, so get_num_bytes_encoded
 * reports only the latest call on this instance. Only encode trims its array to that count.
 */
package com.telradex.common.bluetooth.devices.kestrel;

import java.util.Arrays;

public class ABKestrelHdlcJni {

	/**
	 * Byte count from the most recent encoding call on this instance; it is 0 until one is made.
	 */
	private int encoded_bytes;

	private native int decode_data(byte b);

	private native String get_decoded_bytes();

	private native byte[] encode_string(String string);

	private native int get_num_encoded_bytes();

	private native byte[] gotoBootloaderCmd();

	private native byte[] exitBootloaderCmd();

	private native byte[] queryBootloaderCmd();

	private native byte[] eraseFlashCmd();

	private native byte[] applyFlashCmd();

	private native byte[] endOfDataCmd();

	private native byte[] encodeFwBytes(byte[] fw_bytes, int offset);

	private native byte[] encodeBleFwBytes(byte[] fw_bytes, int offset);

	private native byte[] getPrivacyModeCommand();

	private native byte[] setPrivacyModePins(int kestrel_pin, int host_pin);

	
	//Load the native library once when the class is loaded
	static{
	    // Runs once when the class is initialised; if the library cannot be loaded, class
	    // initialisation fails and none of these methods can be used.
	    System.loadLibrary("abkestrel_hdlc_jni");
	}

    //This function automatically sets encoded_bytes as a side effect.
	public byte[] encode(String string){
		byte[] encodedBytes = encode_string(string);
		// Fetched straight after encode_string so the count belongs to this call; a native array
		// of 64 bytes with a count of 12 comes back as 12 bytes.
		encoded_bytes = get_num_encoded_bytes();
		//rm unused bytes in encodedBytes by making a copy of the array with a length of encoded_bytes
		encodedBytes = Arrays.copyOf(encodedBytes, encoded_bytes);
		return encodedBytes;
	}

	public int get_num_bytes_encoded(){
		return encoded_bytes;
	}


	/**
	 * Feeds a single byte to the native decoder and passes its int result on unchanged;
	 * get_decoded_string then reads what the native side has assembled.
	 */
	public int decode_byte(byte byte_array_byte){
		return(decode_data(byte_array_byte));
	}
	
	public String get_decoded_string(){
		return(get_decoded_bytes());
	}

	public byte[] go_to_bootloader_cmd(){
		// Unlike encode, this and the builders below return the native array untrimmed and only
		// record the count, so callers needing the exact length read get_num_bytes_encoded.
		byte[] encodedBytes = gotoBootloaderCmd();
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}

	public byte[] exit_bootloader_cmd(){
		byte[] encodedBytes = exitBootloaderCmd();
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}

	public byte[] end_of_data_cmd(){
		byte[] encodedBytes = endOfDataCmd();
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}	

	public byte[] querey_bootloader_cmd(){
		byte[] encodedBytes = queryBootloaderCmd();
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}

	public byte[] erase_flash_cmd(){
		byte[] encodedBytes = eraseFlashCmd();
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}

	public byte[] apply_flash_cmd(){
		byte[] encodedBytes = applyFlashCmd();
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}
	
	public byte[] encode_fw_bytes(byte[] srcBytes, int offset){
		byte[] encodedBytes = encodeFwBytes(srcBytes,offset);
		encoded_bytes = get_num_encoded_bytes();
		// Writes the count to standard output on every call, which none of the other builders do.
		System.out.println("----> Number of fw bytes encoded: " + encoded_bytes);
		return(encodedBytes);
	}

	public byte[] encode_ble_fw_bytes(byte[] srcBytes, int offset){
		byte[] encodedBytes = encodeBleFwBytes(srcBytes,offset);
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}

	public byte[] encode_privacy_mode_command(){
		byte[] encodedBytes = getPrivacyModeCommand();
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}

	public byte[] encode_kestrel_and_host_pins(int kestrelPin, int hostPin){
		byte[] encodedBytes = setPrivacyModePins(kestrelPin,hostPin);
		encoded_bytes = get_num_encoded_bytes();
		return(encodedBytes);
	}
}
