/*
 * Event whose serialized form is the superclass header followed by a byte blob held in a
 * ByteArrayField.
 */
package com.connection.auth2;

public class TypedPayload extends AlertEvent {
	public final ByteArrayField blob;

	public TypedPayload(byte[] data, int i) {
		super(3, i);
		this.blob = new ByteArrayField(data);
	}

	// Appends the blob's bytes after the header written by the superclass.
	@Override
	public byte[] toBytes() {
		byte[] header = super.toBytes();
		byte[] blobBytes = this.blob.getBytes();
		// Example: a 4-byte header and a 10-byte blob give a 14-byte result, with the blob
		// starting at offset 4.
		byte[] result = new byte[header.length + blobBytes.length];
		System.arraycopy(header, 0, result, 0, header.length);
		System.arraycopy(blobBytes, 0, result, header.length, blobBytes.length);
		return result;
	}
}
