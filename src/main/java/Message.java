import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One record of the stores. A channel-store record (format 0) is a list entry:
 * type, id, title, status, flags, kind, time, unreadCount, count. A
 * message-store record (format 1) keeps id (bytes 0-7), entryId (8-11), time
 * (12-19) and flags (20) at fixed offsets, then title and status. A null
 * string is stored as "".
 */
public class Message {
	public byte type;

	public long id;

	public byte flags;

	public String title;

	public String status;

	public int kind;

	public long time;

	public int entryId;

	public int unreadCount;

	public int count;

	private byte format;

	public Message(byte format) {
		this.format = format;
	}

	public void load(byte[] record) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				record));
		if (format == 0) {
			type = dis.readByte();
			id = dis.readLong();
			title = dis.readUTF();
			status = dis.readUTF();
			flags = dis.readByte();
			kind = dis.readInt();
			time = dis.readLong();
			unreadCount = dis.readInt();
			count = dis.readInt();
		} else {
			id = dis.readLong();
			entryId = dis.readInt();
			time = dis.readLong();
			flags = dis.readByte();
			title = dis.readUTF();
			status = dis.readUTF();
		}
		dis.close();
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		if (format == 0) {
			// Laid out like a cache record (kind, id, key, value) so that
			// compare mode 0 can read the id.
			dos.writeByte(type);
			dos.writeLong(id);
			dos.writeUTF(title == null ? "" : title);
			dos.writeUTF(status == null ? "" : status);
			dos.writeByte(flags);
			dos.writeInt(kind);
			dos.writeLong(time);
			dos.writeInt(unreadCount);
			dos.writeInt(count);
		} else {
			dos.writeLong(id);
			dos.writeInt(entryId);
			dos.writeLong(time);
			dos.writeByte(flags);
			dos.writeUTF(title == null ? "" : title);
			dos.writeUTF(status == null ? "" : status);
		}
		dos.close();
		return baos.toByteArray();
	}

	public static byte[] encodeText(String text) throws IOException {
		if (text == null) {
			return null;
		}
		return text.getBytes("UTF-8");
	}
}
