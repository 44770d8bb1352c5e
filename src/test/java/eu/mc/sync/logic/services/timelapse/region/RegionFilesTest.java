/*
 * Reads a chunk back from a region file written the way the game writes one: a location and a
 * timestamp table, then the zlib-compressed tag tree of the chunk in its own sectors.
 */
package eu.mc.sync.logic.services.timelapse.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionFilesTest {

	@TempDir
	Path folder;

	@Test
	void readsAStoredChunkAndItsWantedTags() throws IOException {
		byte[] chunk = zlib(chunkTags(1, 2));
		ByteBuffer file = ByteBuffer.allocate(3 * RegionFiles.SECTOR);
		int index = 1 + 2 * RegionFiles.REGION_EDGE;
		// The chunk sits in sector 2, one sector long; its timestamp is in the second table.
		file.putInt(4 * index, (2 << 8) | 1);
		file.putInt(RegionFiles.SECTOR + 4 * index, 1_700_000_000);
		file.position(2 * RegionFiles.SECTOR);
		file.putInt(chunk.length + 1).put((byte) 2).put(chunk);
		Files.write(folder.resolve("r.0.0.mca"), file.array());

		try (RegionFiles files = new RegionFiles()) {
			RegionFiles.Stored stored = files.read(folder, 1, 2);
			assertEquals(1_700_000_000L, stored.savedAtSeconds);
			try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(stored.bytes))) {
				Map<String, Object> tags = NbtReader.read(in, NbtReader.Wanted.of("DataVersion", "Status"));
				assertEquals(4700L, tags.get("DataVersion"));
				assertEquals(ChunkInfo.FULL, tags.get("Status"));
			}
			// A chunk the table doesn't list, and a region with no file, are both absent.
			assertNull(files.read(folder, 2, 2));
			assertNull(files.read(folder, 40, 2));
		}
	}

	private static byte[] chunkTags(int x, int z) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(10);
		out.writeUTF("");
		out.writeByte(3);
		out.writeUTF("DataVersion");
		out.writeInt(4700);
		out.writeByte(8);
		out.writeUTF("Status");
		out.writeUTF(ChunkInfo.FULL);
		out.writeByte(3);
		out.writeUTF("xPos");
		out.writeInt(x);
		out.writeByte(3);
		out.writeUTF("zPos");
		out.writeInt(z);
		out.writeByte(0);
		return bytes.toByteArray();
	}

	private static byte[] zlib(byte[] raw) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
			out.write(raw);
		}
		return bytes.toByteArray();
	}
}
