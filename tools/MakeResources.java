/*
 * Writes every resource file the game reads into the output folder: solid-colour placeholder PNGs,
 * four short MIDI tunes, and packed .MID archives. main builds each archive by adding named byte
 * blocks to an Archive, whose bytes() writes a header of names, offsets and lengths followed by
 * the blocks themselves. All binary fields go through Out, which writes little-endian shorts and
 * ints and 20-byte space-padded names; only the MIDI header uses its big-endian be(). png()
 * advances the shared colorSeed counter, so each image's colour depends on how many images were
 * made before it.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 生成游戏读取的全部资源文件（写到 src/main/resources）：
 * 占位图片（每个文件一种纯色）、MIDI 音乐、以及 SpriteResources 读取的 .MID 资源包。
 * 运行：java tools/MakeResources.java
 */
public class MakeResources {

	static final String OUT = "src/main/resources/";
	/**
	 * Advanced once per png call; the hue is seed times 0.137 modulo 1, so the third image (seed
	 * 2) gets hue 0.274.
	 */
	static int colorSeed = 0;

	public static void main(String[] args) throws IOException {
		// Creates the output folder if it is missing, since FileOutputStream in write cannot
		// create folders.
		new File(OUT).mkdirs();
		write("logo.png", png(160, 77));
		write("bbox.png", png(60, 60));
		write("Logo_176.png", png(176, 100));
		for (int i = 1; i <= 4; i++) {
			// Base notes are 60, 65, 70 and 75 for files 1 to 4; each tune then climbs two
			// semitones per note.
			write(i + ".mid", midi(55 + i * 5));
		}
		Archive menu = new Archive();
		menu.add("letter.png", png(224, 7));
		menu.add("load1.png", png(240, 150));
		menu.add("load2.png", png(240, 150));
		menu.add("Menu.png", png(240, 320));
		menu.add("number.png", png(70, 7));
		menu.add("top1.png", png(240, 40));
		write("menu.MID", menu.bytes());

		Archive play = new Archive();
		play.add("Top.png", png(240, 35));
		play.add("bottom.png", png(240, 20));
		play.add("touxiang.png", png(7 * 19, 11));
		play.add("back.png", png(16, 16));
		play.add("playbottom.png", png(90, 20));
		play.add("number.png", png(70, 7));
		play.add("go.png", png(40, 20));
		write("play.MID", play.bytes());

		Archive hellboy = new Archive();
		hellboy.add("hellboy.exp", extents());
		// 58 frames because the hero's actions use frame numbers up to 57.
		addSprite(hellboy, "hellboy", 30, 60, 58, heroActions());
		addSprite(hellboy, "daoju", 20, 20, 1, single(20, 20, 0));
		addSprite(hellboy, "bullet1", 12, 8, 1, single(12, 8, 8));
		addSprite(hellboy, "bao", 24, 24, 1, single(24, 24, 0));
		String[] npcs = { "jinv", "liumang", "nvrenzhe", "qigongshi", "heishoudang", "boss" };
		for (int i = 0; i < npcs.length; i++) {
			// 16 frames covers npcActions, whose highest frame number is 15.
			addSprite(hellboy, npcs[i], 30, 60, 16, npcActions(1));
		}
		addSprite(hellboy, "shuaijiao", 30, 60, 16, npcActions(-1)); // 类型5：画面朝向相反
		addSprite(hellboy, "muotuo", 30, 60, 16, motoActions());
		for (int i = 1; i <= 4; i++) {
			addSprite(hellboy, "wuti" + i, 32, 32, 1, single(32, 32, 0));
		}
		write("hellboy.MID", hellboy.bytes());

		// 每关：敌人类型（前三个一开始就出场，最后一个是最后出场的）与精灵名
		int[][] levelTypes = { { 1, 2, 1, 2, 1, 2, 5 }, { 1, 2, 3, 4, 3, 2, 6 }, { 1, 2, 3, 4, 6, 3, 4 },
				{ 1, 5, 3, 4, 6, 3, 5 }, { 2, 3, 4, 5, 6, 7, 1 } };
		// Index t-1 holds the sprite name for enemy type t; a null means that type gets no npc.obl
		// entry in that level.
		String[][] levelNames = { { "jinv", "liumang", null, null, "shuaijiao", null, null },
				{ "jinv", "liumang", "nvrenzhe", "qigongshi", null, "heishoudang", null },
				{ "jinv", "liumang", "nvrenzhe", "qigongshi", null, "heishoudang", null },
				{ "jinv", null, "nvrenzhe", "qigongshi", "shuaijiao", "heishoudang", null },
				{ "boss", "liumang", "nvrenzhe", "qigongshi", "shuaijiao", "heishoudang", "muotuo" } };
		String[] scenery = { "wuti1", "wuti2", "wuti2", "wuti3", "wuti4" };
		for (int level = 1; level <= 5; level++) {
			write("level" + level + ".MID", level(level, levelTypes[level - 1], levelNames[level - 1],
					scenery[level - 1]));
		}
	}

	/** 一关的资源包：地图、图块集、图块图片、精灵摆放、npc.obl */
	static byte[] level(int level, int[] types, String[] names, String scenery) throws IOException {
		int rows = 20, cols = 56;
		Out map = new Out();
		// Header: 2 zero bytes, byte 1, tileset and sprite-file names, byte 1, row and column
		// counts as shorts, then two zero bytes. After it come two rows*cols byte grids, the tile
		// layer and then the wall layer.
		map.pad(2).b(1).name("tile" + level + ".set").name("level" + level + ".spr").b(1).s(rows).s(cols).b(0).b(0);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				map.b(wall(r, c) ? 0 : 1); // 墙不画图块
			}
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				map.b(wall(r, c) ? 1 : 0);
			}
		}
		Out tiles = new Out();
		// Tileset record: image name, short 1, one zero byte, two zero shorts, then 4 zero bytes.
		tiles.name("tile" + level + ".png").s(1).pad(1).s(0).s(0).pad(4);

		// 第0组：一个场景物体；第1组：敌人与道具箱（按出场顺序）
		// 每段先放敌人再放道具箱，道具箱占不满出场的5个位置
		int[][] group1 = { { 160, 120, types[0], 0 }, { 200, 110, types[1], 0 }, { 215, 140, types[2], 0 },
				{ 200, 180, 30, 0 }, { 230, 195, 30, 1 }, { 420, 115, types[3], 0 }, { 470, 140, types[4], 0 },
				{ 380, 170, 30, 2 }, { 460, 190, 30, 3 }, { 740, 125, types[5], 0 }, { 800, 120, types[6], 0 },
				{ 640, 175, 30, 4 }, { 700, 185, 30, 5 } };
		Out spr = new Out();
		// Header: 2 zero bytes, short 1, the group-1 record count (13 here) and a zero short; the
		// one group-0 scenery record comes first.
		spr.pad(2).s(1).s(group1.length).s(0);
		placement(spr, 100, 100, 0, 50, 0);
		for (int[] p : group1) {
			placement(spr, p[0], p[1], 1, p[2], p[3]);
		}

		Out obl = new Out();
		List<int[]> entries = new ArrayList<>();
		List<String> entryNames = new ArrayList<>();
		for (int t = 1; t <= 7; t++) {
			if (names[t - 1] != null) {
				// The last byte is 1 only for type 7, which levelTypes places last in the level-5
				// row.
				entries.add(new int[] { t, 0, t == 7 ? 1 : 0 });
				entryNames.add(names[t - 1]);
			}
		}
		// Six prop boxes, units 0 to 5, one for each unit number used by the type-30 placements
		// above.
		for (int unit = 0; unit < 6; unit++) {
			entries.add(new int[] { 30, unit, 0 });
			entryNames.add("daoju");
		}
		entries.add(new int[] { 35, 0, 0 });
		entryNames.add("bao");
		entries.add(new int[] { 41, 0, 0 });
		entryNames.add("bullet1");
		entries.add(new int[] { 50, 0, 0 });
		entryNames.add(scenery);
		// The count is stored in one byte; at most 7 enemies plus 9 fixed entries gives 16.
		obl.b(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			int[] e = entries.get(i);
			// Entry: short type, short unit, bytes 40 and 70, 20-byte sprite name, then the flag
			// byte.
			obl.s(e[0]).s(e[1]).b(40).b(70).name(entryNames.get(i)).b(e[2]);
		}

		Archive a = new Archive();
		a.add("level" + level + ".map", map.bytes());
		a.add("tile" + level + ".set", tiles.bytes());
		a.add("tile" + level + ".png", png(16, 16));
		a.add("level" + level + ".spr", spr.bytes());
		a.add("npc.obl", obl.bytes());
		return a.bytes();
	}

	/** 0-9 行与最底一行是墙，其余是地面；最后一段画面的右边（2*320+176 = 816，第51列起）也是墙，敌人到这里会折回 */
	static boolean wall(int row, int col) {
		// Example: row 12, column 20 is floor; row 19, or any column from 51 on, is wall.
		return row < 10 || row == 19 || col >= 51;
	}

	static void placement(Out o, int x, int y, int group, int typeId, int unit) {
		// Fixed 44-byte record: x and y shorts at bytes 0 to 3, group at byte 4, unit short at
		// bytes 5 and 6, the type id little-endian at bytes 33 and 34, and zeros everywhere else.
		byte[] rec = new byte[44];
		Out r = new Out();
		r.s(x).s(y).b(group).s(unit);
		// r holds exactly 7 bytes: two shorts, one byte, one short.
		System.arraycopy(r.bytes(), 0, rec, 0, 7);
		rec[33] = (byte) typeId;
		rec[34] = (byte) (typeId >> 8);
		o.raw(rec);
	}

	/** 每种精灵的初始值：类型, hp, 计时, 速度, 脚底y, 计数；敌人的脚底y从地面中间开始（刚出场时还没按位置算） */
	static byte[] extents() {
		int[][] rows = { { 0, 63 }, { 1, 20 }, { 2, 20 }, { 3, 20 }, { 4, 20 }, { 5, 20 }, { 6, 20 }, { 7, 10 },
				{ 30, 1 }, { 35, 1 }, { 41, 1 } };
		Out o = new Out();
		o.name("hellboy").s(rows.length).s(6);
		for (int[] row : rows) {
			// Fifth field is 240 (15*16) only for ids 1 to 7, the enemy types; the hero and item
			// rows get 0.
			o.s(row[0]).s(row[1]).s(0).s(0).s(row[0] > 0 && row[0] < 20 ? 15 * 16 : 0).s(0);
		}
		return o.bytes();
	}

	/** 精灵：图片、一个覆盖整张图的模块、frames 个相同的帧、动作 */
	static void addSprite(Archive a, String name, int w, int h, int frames, byte[] actions) throws IOException {
		a.add(name + ".png", png(w, h));
		// One module at 0,0 covering the whole w by h image.
		a.add(name + ".cmu", new Out().name(name).s(1).s(0).s(0).s(w).s(h).bytes());
		Out frm = new Out().name(name).s(frames);
		for (int i = 0; i < frames; i++) {
			// Each frame draws one module (index 0) shifted left by half the width, e.g. -15 for a
			// 30-wide sprite, so the frame is centred on x.
			frm.b(1).s(0).s(-w / 2).s(0);
		}
		a.add(name + ".frm", frm.bytes());
		a.add(name + ".act", actions);
	}

	/** 动作表：每个动作 {循环, 循环起点, 接续动作, 是否接续, 帧...}，帧为 {帧号, 时长, 移动x, 移动y, 是否攻击} */
	static byte[] actions(int bodyW, int bodyY, int bodyH, int attackX, int[][][] acts) {
		Out o = new Out().name("act").s(acts.length);
		for (int[][] act : acts) {
			int[] head = act[0];
			// Header: name "a", frame count (rows after the head), the four head values, then a
			// zero byte.
			o.name("a").b(act.length - 1).b(head[0]).b(head[1]).b(head[2]).b(head[3]).b(0);
			for (int i = 1; i < act.length; i++) {
				int[] f = act[i];
				boolean hit = f[4] != 0;
				o.b(f[0]).b(f[1]).s(f[2]).s(f[3]);
				// Attack box: x attackX, y 10, 24 wide, 50 high on hit frames; other frames get y
				// -100 and zero size.
				o.s(hit ? attackX : 0).s(hit ? 10 : -100).s(hit ? 24 : 0).s(hit ? 50 : 0);
				// Body box is centred on x: for width 24 it spans -12 to 12.
				o.s(-bodyW / 2).s(bodyY).s(bodyW).s(bodyH);
			}
		}
		return o.bytes();
	}

	/**
	 * Head values in order: loop, loop start, next action, chain. LOOP repeats from frame 0.
	 */
	static final int[] LOOP = { 1, 0, 0, 0 };
	static final int[] HOLD = { 0, 0, 0, 0 };
	/**
	 * BACK chains into action 0 when its frames end; HOLD neither loops nor chains, so it stays on
	 * its last frame.
	 */
	static final int[] BACK = { 0, 0, 0, 1 };

	static int[] f(int frame, int ticks) {
		return new int[] { frame, ticks, 0, 0, 0 };
	}

	static int[] hit(int frame, int ticks) {
		return new int[] { frame, ticks, 0, 0, 1 };
	}

	static int[] move(int frame, int ticks, int mx, int my) {
		return new int[] { frame, ticks, mx, my, 0 };
	}

	static byte[] heroActions() {
		int[][][] a = {
				{ LOOP, f(0, 4) }, // 0 站立
				{ LOOP, move(1, 2, 3, 0), move(2, 2, 3, 0) }, // 1 左右走
				{ BACK, f(56, 1), hit(57, 1), f(56, 2) }, // 2 出拳
				{ BACK, f(26, 5) }, // 3 受伤
				{ BACK, move(27, 6, -3, 0) }, // 4 被击退
				{ LOOP, f(0, 4) }, // 5
				{ BACK, f(28, 20) }, // 6 抓住
				{ BACK, f(29, 8) }, // 7 摔出
				{ BACK, f(54, 30), f(55, 10) }, // 8 必杀技
				{ LOOP, move(52, 2, 6, 0) }, // 9 前冲
				{ BACK, f(30, 5) }, // 10 拾取
				{ BACK, f(33, 3), f(31, 2), f(33, 2) }, // 11 扔道具
				{ BACK, hit(57, 1), f(37, 2), hit(36, 1), f(37, 2) }, // 12 连击
				{ BACK, f(38, 2), hit(39, 1), f(38, 2) }, // 13
				{ BACK, f(43, 2), hit(44, 1), hit(45, 1), hit(46, 1), hit(42, 1), f(43, 2) }, // 14
				{ BACK, f(47, 2), hit(48, 1), f(47, 2) }, // 15
				{ HOLD, f(32, 30) }, // 16 死亡
				{ BACK, move(50, 1, 4, 0), new int[] { 51, 1, 4, 0, 1 }, f(50, 2) }, // 17 冲刺攻击
				{ LOOP, move(1, 2, 0, -2), move(2, 2, 0, -2) }, // 18 向上走
				{ LOOP, move(1, 2, 0, 2), move(2, 2, 0, 2) } }; // 19 向下走
		return actions(24, 4, 58, 8, a);
	}

	/** 敌人动作；dir 为 -1 时整套动作左右相反（类型5） */
	static byte[] npcActions(int dir) {
		int[][][] a = {
				{ LOOP, f(0, 4) }, // 0 站立
				{ BACK, f(4, 3), hit(5, 2), f(4, 3) }, // 1 近身攻击
				{ BACK, f(14, 3), new int[] { 15, 4, 4 * dir, 0, 1 } }, // 2 冲撞
				{ LOOP, f(0, 4) }, // 3
				{ BACK, f(8, 2), f(9, 3) }, // 4 受伤（不后移：受伤时不查墙）
				{ LOOP, move(3, 3, -dir, 0) }, // 5 后退
				{ BACK, move(10, 6, -2 * dir, 0), f(11, 10) }, // 6 倒地
				{ LOOP, f(12, 4) }, // 7 被抓
				{ LOOP, f(0, 4) }, // 8
				{ LOOP, move(1, 3, 2 * dir, 0), move(2, 3, 2 * dir, 0) }, // 9 走
				{ LOOP, f(11, 4) } }; // 10 躺下
		// 8 puts the 24-wide hit box at 8..32; -32 mirrors it to -32..-8 for reversed sprites.
		return actions(24, 4, 58, dir > 0 ? 8 : -32, a);
	}

	/** 类型7：只从右向左穿过画面 */
	static byte[] motoActions() {
		int[][][] a = { { LOOP, f(0, 4) }, { LOOP, new int[] { 4, 2, -6, 0, 1 } } };
		return actions(24, 4, 58, -32, a);
	}

	/** 只有一个循环动作、一帧（帧号0）的精灵 */
	static byte[] single(int w, int h, int mx) {
		// mx is the per-tick x move; bullet1 passes 8, so it moves 8 pixels on each tick.
		return actions(w, 0, h, 0, new int[][][] { { LOOP, move(0, 1, mx, 0) } });
	}

	static byte[] png(int w, int h) throws IOException {
		// Fixed saturation and brightness; only the hue changes between images.
		float hue = (colorSeed++ * 0.137f) % 1f;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(hue, 0.55f, 0.85f);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** 最小的标准 MIDI 文件：一个音轨，四个音符 */
	static byte[] midi(int note) {
		Out track = new Out();
		// Delta 0, then a program change on channel 0 to program 0.
		track.b(0).b(0xC0).b(0);
		for (int i = 0; i < 4; i++) {
			// Note-on with velocity 0x60 at delta 0, then note-off with velocity 0x40 after 0x60
			// ticks, which is one quarter note at this file's division.
			track.b(0).b(0x90).b(note + i * 2).b(0x60).b(0x60).b(0x80).b(note + i * 2).b(0x40);
		}
		// End-of-track meta event, which a standard MIDI track must end with.
		track.b(0).b(0xFF).b(0x2F).b(0);
		byte[] t = track.bytes();
		Out o = new Out();
		// Header chunk: length 6, format 0, one track, division 0x60 = 96 ticks per quarter note.
		o.raw("MThd".getBytes()).be(6).b(0).b(0).b(0).b(1).b(0).b(0x60);
		// Track chunk length is big-endian, unlike Out's other multi-byte writers.
		o.raw("MTrk".getBytes()).be(t.length).raw(t);
		return o.bytes();
	}

	static void write(String name, byte[] data) throws IOException {
		// try-with-resources closes the stream even when the write throws.
		try (FileOutputStream out = new FileOutputStream(OUT + name)) {
			out.write(data);
		}
	}

	/** 资源包：byte 个数；每项 name20、int 偏移、int 长度；然后是各项数据 */
	static class Archive {
		List<String> names = new ArrayList<>();
		List<byte[]> data = new ArrayList<>();

		void add(String name, byte[] d) {
			names.add(name);
			data.add(d);
		}

		byte[] bytes() {
			// The entry count is one byte, so only the low 8 bits of it are kept.
			Out o = new Out().b(names.size());
			// Data starts after the count byte and 28 header bytes per entry (20 name, 4 offset, 4
			// length); with 3 entries the first block starts at byte 85.
			int offset = 1 + names.size() * 28;
			for (int i = 0; i < names.size(); i++) {
				o.name(names.get(i)).i(offset).i(data.get(i).length);
				offset += data.get(i).length;
			}
			for (byte[] d : data) {
				o.raw(d);
			}
			return o.bytes();
		}
	}

	/** 小端写入 */
	static class Out {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Out b(int v) {
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so s and i can pass
			// shifted values without masking.
			out.write(v);
			return this;
		}

		Out s(int v) {
			// Example: s(0x1234) writes 0x34 then 0x12.
			return b(v).b(v >> 8);
		}

		Out i(int v) {
			return s(v).s(v >> 16);
		}

		Out be(int v) {
			// Most significant byte first, as MIDI headers require.
			return b(v >> 24).b(v >> 16).b(v >> 8).b(v);
		}

		Out pad(int n) {
			return raw(new byte[n]);
		}

		Out name(String s) {
			StringBuilder sb = new StringBuilder(s);
			// Pads to 20 bytes; a longer name is written whole and would shift every field after
			// it.
			while (sb.length() < 20) {
				sb.append(' ');
			}
			return raw(sb.toString().getBytes());
		}

		Out raw(byte[] d) {
			out.write(d, 0, d.length);
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}
}
