/*
 * Turns stored PNG bytes into images on a background thread, one request at a time. request queues
 * a (type, group, tile) triple unless that triple is already waiting, then wakes the worker. run
 * takes the oldest triple, finds its slot through ResourceTables.getImages, creates the image
 * there and clears those bytes in entries, so the same tile is not decoded twice. The queue and
 * its wait and notify all use the pending lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// 角色图片的后台解码：loadPak 留下的 png 数据，画到时才做成图片
public final class Cache implements Runnable {
	// 与 ResourceTables.images 同序：每个资源类型的 png 数据 byte[组][块][]，已做成图片的为 null
	public static Vector entries = new Vector();
	private static Vector pending = new Vector();

	public Cache() {
		new Thread(this).start();
	}

	public static void request(short type, short group, short tile) {
		synchronized (pending) {
			for (int i = 0; i < pending.size(); i++) {
				short[] r = (short[]) pending.elementAt(i);
				if (r[0] == type && r[1] == group && r[2] == tile) {
					return;
				}
			}
			pending.addElement(new short[] { type, group, tile });
			pending.notify();
		}
	}

	public final void run() {
		while (true) {
			short[] r;
			synchronized (pending) {
				while (pending.size() == 0) {
					try {
						pending.wait();
					} catch (InterruptedException e) {
					}
				}
				r = (short[]) pending.elementAt(0);
				pending.removeElementAt(0);
			}
			Image[][] images = ResourceTables.getImages(r[0]);
			if (images == null || r[0] >= entries.size() || entries.elementAt(r[0]) == null) {
				continue;
			}
			byte[] png = ((byte[][][]) entries.elementAt(r[0]))[r[1]][r[2]];
			if (png != null && images[r[1]][r[2]] == null) {
				images[r[1]][r[2]] = Image.createImage(png, 0, png.length);
				((byte[][][]) entries.elementAt(r[0]))[r[1]][r[2]] = null;
			}
		}
	}
}
