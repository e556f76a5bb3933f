/*
 * Runs the game's front-end screens: the main menu, a scrolling story, help, about, a high-score
 * table, an end screen with three-letter name entry, white fade screens and an opening animation
 * built from coloured blocks. The static screen value picks the state. handleKey moves between
 * states on key codes, and render draws the current state each frame. States 12, 13 and 14 also
 * move on by themselves once frameCount passes a limit. Scores live in the record store "diyu" as
 * three letters followed by a six-digit number: checkCompetition flags whether
 * GameUtil.unusedCounter beats a stored score, and saveRecord rewrites the store with the new
 * entry inserted.
 */
import app.sprite.SpriteResources;
import app.sprite.TileMap;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMenu
{
	private byte[] sequence = {2,0,0,1,1,0,0,2,2};

	/**
	 * Vertical offset of the stacked menu labels; it eases toward cursor * 24 in steps of 4, so
	 * the selected label slides into the clip window.
	 */
	private int menuScroll = 0;

	/**
	 * Values handled here: 3 menu, 16 story, 9 help, 10 about, 7 ranking, 6 end, 12 and 13 white
	 * fades, 14 opening animation; any other value draws nothing.
	 */
	public static byte screen = 3; // 当前屏幕ID

	/**
	 * Kept in 0..4 by clamping in handleKey; each value maps to one main-menu label.
	 */
	public byte cursor; // 菜单游标

	public byte selection;

	/**
	 * Origin that every block of the opening animation is offset from.
	 */
	private int animX = 40;

	private int animY = 60;

	/**
	 * Counts render calls for the fades and the animation; a confirm key jumps it forward to skip
	 * ahead.
	 */
	public int frameCount = 0;

	/**
	 * Ten raw records from loadScores; drawRanking reads characters 0-2 as letters and 3-8 as
	 * digits.
	 */
	private String[] scores = new String[10];

	private int scrollStart = 200; // 滚动起点

	/**
	 * drawRanking lowers it by 3 per frame down to 65, and drawMainMenu resets it, so the table
	 * slides in again each time it is opened.
	 */
	private int scrollY = scrollStart; // 滚动位置

	private byte hint = 1;

	/**
	 * 32 entries; an entry's index is also its 7-pixel cell in the letter.png strip, which is why
	 * name indices wrap between 0 and 31.
	 */
	public String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "!", "\"", ",", "?", ".", ":" };


	/**
	 * An entry's index is its 7-pixel cell in the number.png strip.
	 */
	public String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	/**
	 * Letter index for each of the three name slots on the end screen.
	 */
	private byte[] nameIndices = new byte[3];

	/**
	 * Name slot being edited, 0..2, wrapping at both ends.
	 */
	private byte cursorChar;

	/**
	 * Pixel offset of the scrolling text, advanced one pixel per frame by drawScrollingText.
	 */
	private int textScroll = 0;

	/**
	 * drawStory joins the two halves into one crawl and sizes the scroll range from their combined
	 * length.
	 */
	private String storyPart1 = "一九八一年六月，伦敦大学伦敦学院考古系爱娃·布劳恩因一篇非科学性的论文发表在当地报纸，引起民众的反感，她被迫退学。回到家里后，按耐不住寂寞的她出门旅行散心，在一个教堂废墟里意外的启动了未知名的魔法阵，召唤出了一个红色怪物来自地狱的恶魔。被召唤出来的恶魔必须屡行契约，爱娃也必须接受这份力量，否则恶魔会吃掉召唤他的人，恢复自由之身，到那时没有任何东西会约束他，它会留在人间做恶。爱娃答应成为他的主人，并给他起了布鲁顿这个名字。受到爱娃的影响，来自地狱的恶魔非但没有作恶多端，反而一直都在暗地里做帮助人类的事情。";

	private String storyPart2 = "魔法阵的发动引起了当地激进组织的注意，并迅速找到了爱娃，起初想抓走布鲁顿，但每次都失败，后来敌人意识到即使成功捕获布鲁顿，未必能控制得了它，相反抓走爱娃要容易很多，并且布鲁顿只尊从爱娃的思想，这样只需控制爱娃就可以控制恶魔的力量为己所用。于是敌人抓走爱娃，带往基地进行洗脑，布鲁顿必须在爱娃没被带出这个城市之前找到爱娃，把她救回来………";

	private Image menuImage;

	private Image titleImage;

	private Image loadImage1;

	private Image loadImage2;

	private Image numberImage;

	private Image letterImage;

	/**
	 * Loads the menu archive and six images. If anything throws, the message is printed and every
	 * image not yet loaded stays null.
	 */
	public GameMenu()
	{
		try
		{
			SpriteResources.loadArchive("menu.MID");
			letterImage = SpriteResources.loadImage("letter.png");
			loadImage1 = SpriteResources.loadImage("load1.png");
			menuImage = SpriteResources.loadImage("Menu.png");
			numberImage = SpriteResources.loadImage("number.png");
			titleImage = SpriteResources.loadImage("top1.png");
			loadImage2 = SpriteResources.loadImage("load2.png");

			SpriteResources.freeResources();

		}
		catch (Exception ex)
		{
			System.out.println("Menu:" + ex.toString());
		}
		System.gc();
	}

	/**
	 * Drops the images and the glyph and score tables. Afterwards the drawing and name-entry
	 * methods have nothing to work with, so the object should not be rendered again.
	 */
	public void releaseImages()
	{
		this.scores = null;
		this.nameIndices = null;
		this.letters = null;
		this.digits = null;
		this.menuImage = null;
		this.titleImage = null;
		this.loadImage1 = null;
		this.loadImage2 = null;
		this.numberImage = null;
		this.letterImage = null;
	}

	/**
	 * Key codes as used here: 1 and 2 step the cursor or letter, 3 and 4 step the name slot, 5 and
	 * 12 confirm, 11 goes back, and 10 also confirms on the story screen.
	 */
	public void handleKey(int key)
	{
		switch (screen)
		{
			case 3:
				if ((key == 5) || (key == 12))
				{
					switch (cursor)
					{
					case 0:
						screen = 16;
						break;
					case 1:
						screen = 9;
						break;
					case 2:
						// The scores are reloaded before the switch because drawRanking reads
						// scores[row] on every frame.
						scores = loadScores();
						screen = 7;
						break;
					case 3:
						screen = 10;
						break;
					case 4:
						// Stops MainCanvas's loop before asking the MIDlet to exit.
						MainCanvas.running = false;
						MIDAct.exitApp();
					}
				}
				else if (key == 1)
				{
					// cursor is a byte, so stepping below 0 gives -1, which is clamped back; the
					// menu stops at its ends instead of wrapping.
					cursor -= 1;
					if (cursor < 0) {
						cursor = 0;
					}
				}
				else if (key == 2)
				{
					cursor += 1;
					if (cursor > 4) {
						cursor = 4;
					}
				}
				break;
			case 16:
				// Leaving the story hands control to MainCanvas by setting screenState 4 and its
				// loading flag.
				if ((key == 5) || (key == 12) || (key == 10))
				{
					MainCanvas.screenState = 4;
					MainCanvas.loading = true;
				}
				else if (key == 11)
				{
					screen = 3;
				}
				break;
			case 12:
				// Jumping frameCount to 30 makes render's next increment reach 31, which exceeds
				// 30 and ends the fade at once; for example, 5 becomes 30, then 31, then the
				// screen changes.
				if (((key == 5) || (key == 12)) && (frameCount < 30)) {
					frameCount = 30;
				}
				break;
			case 13:
				if (((key == 5) || (key == 12)) && (frameCount < 30)) {
					frameCount = 30;
				}
				break;
			case 14:
				// From 70, render takes the count to 71, 72 and 73, so the animation hands over to
				// the menu on the third frame.
				if (((key == 5) || (key == 12)) && (frameCount < 70)) {
					frameCount = 70;
				}
				break;
			case 6:
				if (key == 11)
				{
					if (GameUtil.newHighScore)
					{
						// submitName must run before the flag and counter are cleared, because
						// saveRecord reads GameUtil.unusedCounter as the score it stores.
						submitName();
						scores = loadScores();
						screen = 7;
					}
					else
					{
						screen = 3;
					}
					GameUtil.newHighScore = false;
					GameUtil.unusedCounter = 0;
				}
				// Key 11 has just cleared the flag, so letters are edited only on frames when the
				// screen is not being left.
				if (GameUtil.newHighScore)
				{
					if (key == 1)
					{
						// Letter indices wrap: 0 steps down to 31 and 31 steps up to 0, matching
						// the 32 entries in letters.
						if (nameIndices[cursorChar] > 0) {
							nameIndices[cursorChar] -= 1;
						} else {
							nameIndices[cursorChar] = 31;
						}
					}
					else if (key == 2)
					{
						if (nameIndices[cursorChar] < 31) {
							nameIndices[cursorChar] += 1;
						} else {
							nameIndices[cursorChar] = 0;
						}
					}
					else if (key == 3)
					{
						if (cursorChar > 0) {
							cursorChar -= 1;
						} else {
							cursorChar = 2;
						}
					}
					else if (key == 4)
					{
						if (cursorChar < 2) {
							cursorChar += 1;
						} else {
							cursorChar = 0;
						}
					}
				}
				break;
			case 7:
				if (key == 11) {
					screen = 3;
				}
				break;
			case 9:
				if (key == 11) {
					screen = 3;
				}
				break;
			case 10:
				if (key == 11) {
					screen = 3;
				}
				break;
		}
	}

	/**
	 * Dispatches on screen. Fade 12 leads to the menu, and fade 13 leads to the opening animation,
	 * which in turn leads to the menu.
	 */
	public void render(Graphics graphics)
	{
		switch (screen)
		{
		default:
			break;
		case 3:
			drawMainMenu(graphics);
			break;
		case 16:
			drawStory(graphics);
			break;
		case 7:
			drawRanking(graphics);
			break;
		case 9:
			drawHelp(graphics);
			break;
		case 10:
			drawAbout(graphics);
			break;
		case 6:
			drawEnd(graphics);
			break;
		case 14:
			drawOpeningAnimation(graphics);
			break;
		case 12:
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			frameCount += 1;
			// Starting from 0 the check first passes on the 31st render, so each fade lasts 31
			// frames.
			if (frameCount > 30)
			{
				screen = 3;
				frameCount = 0;
			}
			break;
		case 13:
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			frameCount += 1;
			if (frameCount > 30)
			{
				screen = 14;
				frameCount = 0;
			}
		}
	}

	/**
	 * Resets textScroll and scrollY so the help, story and ranking screens start from the
	 * beginning when they are entered from the menu.
	 */
	public void drawMainMenu(Graphics graphics)
	{
		textScroll = 0;
		scrollY = scrollStart;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.drawImage(menuImage, 0, 0, 0);
		graphics.setColor(255, 255, 255);
		// The target is a multiple of 24 and the step is 4, so the offset lands exactly on it;
		// moving from cursor 0 to cursor 2 takes 12 frames, from 0 to 48.
		if (menuScroll < cursor * 24) {
			menuScroll += 4;
		}
		if (menuScroll > cursor * 24) {
			menuScroll -= 4;
		}
		graphics.setFont(GameUtil.smallFont);
		// Centres a layout 176 pixels wide; on a screen 240 pixels wide x is 45 + 32 = 77.
		int x = 45 + (MainCanvas.screenWidth - 176) / 2;
		int y = 262;

		// The 90x25 clip shows one label at a time out of a column spaced 24 pixels apart.
		graphics.setClip(x - 1, y - 1, 90, 25);
		drawText(graphics, "游戏开始 ", (byte)8, x, y - menuScroll, 0, 0);
		drawText(graphics, "游戏帮助 ", (byte)8, x, y + 24 - menuScroll, 0, 0);
		drawText(graphics, "游戏排行 ", (byte)8, x, y + 48 - menuScroll, 0, 0);
		drawText(graphics, "关于游戏 ", (byte)8, x, y + 72 - menuScroll, 0, 0);
		drawText(graphics, "退出游戏 ", (byte)8, x, y + 96 - menuScroll, 0, 0);
	}

	public void drawHelp(Graphics graphics)
	{
		drawBackground(graphics);
		drawText(graphics, "帮  助 ", (byte)8, 55 + (MainCanvas.screenWidth - 176) / 2 - 8, 16, 0, 0);
		int x = 23;
		int charsPerLine = 10;
		int bottomY = MainCanvas.screenHeight - 10;
		// The scroll range is the text's row count times 22 pixels plus a screen height, so the
		// text rolls fully off before it restarts; 95 characters give 10 rows, which is 220 plus
		// the height.
		int maxY = (MainCanvas.controlsText.length() / charsPerLine + 1) * 22 + MainCanvas.screenHeight;
		drawScrollingText(graphics, MainCanvas.controlsText, (byte)charsPerLine, x, bottomY, maxY);
		drawFooterButtons(graphics, (byte)1);
	}

	public void drawEnd(Graphics graphics)
	{
		drawBackground(graphics);
		drawText(graphics, "结  束 ", (byte)8, 55 + (MainCanvas.screenWidth - 176) / 2 - 8, 16, 0, 0);
		String text = "";
		// The closing message depends on GameUtil.unusedByte2; any value other than 0 or 1 leaves
		// it empty.
		if (GameUtil.unusedByte2 == 0) {
			text = "爱娃·布劳恩正等着你！努力！我的英雄！";
		}
		else if (GameUtil.unusedByte2 == 1) {
			text = "希望你永远的守护这个世界的和平！我的英雄！";
		}
		int x = 23;
		int y = 60;
		int charsPerLine = 10;
		int maxRow = 14;
		drawText(graphics, text, (byte)charsPerLine, x, y, 0, maxRow);
		if (GameUtil.newHighScore)
		{
			for (int c = 0; c < 3; c++)
			{
				// Each slot is 13 pixels apart. The 7x7 clip and a shift of index * 7 show one
				// cell of the strip: index 2 moves the image 14 pixels left, so the third glyph
				// shows.
				graphics.setClip(70 + (MainCanvas.screenWidth - 176) / 2 + c * 13, 150 + (MainCanvas.screenHeight - 208) / 2, 7, 7);
				graphics.drawImage(letterImage, 70 + (MainCanvas.screenWidth - 176) / 2 + c * 13 - nameIndices[c] * 7, 150 + (MainCanvas.screenHeight - 208) / 2, 0);
			}
			// The clip is widened again before the underline; otherwise the last 7x7 letter clip
			// would hide it.
			graphics.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
			graphics.setColor(255, 255, 0);
			// A yellow bar under the slot chosen by cursorChar, 13 pixels below the letters.
			graphics.fillRect(70 + (MainCanvas.screenWidth - 176) / 2 + cursorChar * 13, 163 + (MainCanvas.screenHeight - 208) / 2, 7, 3);
		}
		drawFooterButtons(graphics, (byte)1);
	}

	/**
	 * Six text lines sit below the title image with y offsets of 50, 80, 110, 140, 170 and 200.
	 * Each drawString is paired with a GameUtil.drawPlaceholder call at the same position.
	 */
	public void drawAbout(Graphics graphics)
	{
		drawBackground(graphics);
		drawText(graphics, "关  于 ", (byte)8, 55 + (MainCanvas.screenWidth - 176) / 2 - 8, 16, 0, 0);
		graphics.setColor(255, 255, 255);
		graphics.drawString("游戏开发商：星辰互", 10 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 30 + 20, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("动娱乐游戏工作室", 20 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 50 + 30, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("客服电话：", 10 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 70 + 40, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("010-55550100", 20 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 90 + 50, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("客服邮箱：", 10 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 110 + 60, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("svc@studio.example", 20 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 130 + 70, Graphics.TOP | Graphics.LEFT);
		GameUtil.drawPlaceholder(graphics, 10 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 30 + 20, 9);
		GameUtil.drawPlaceholder(graphics, 20 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 50 + 30, 8);
		GameUtil.drawPlaceholder(graphics, 10 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 70 + 40, 5);
		GameUtil.drawPlaceholder(graphics, 20 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 90 + 50, 9);
		GameUtil.drawPlaceholder(graphics, 10 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 110 + 60, 9);
		GameUtil.drawPlaceholder(graphics, 20 + (MainCanvas.screenWidth - 176) / 2, titleImage.getHeight() + 130 + 70, 9);
		drawFooterButtons(graphics, (byte)1);
	}

	public void drawStory(Graphics graphics)
	{
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int x = 23;
		int charsPerLine = 10;
		int bottomY = MainCanvas.screenHeight - 10;
		// Counts rows of 10 characters over both story halves; the extra 1 covers a partial last
		// row.
		int totalY = (storyPart1.length() + storyPart2.length()) / charsPerLine + 1;
		int maxY = totalY * 22 + MainCanvas.screenHeight;
		drawScrollingText(graphics, storyPart1 + storyPart2, (byte)charsPerLine, x, bottomY, maxY);
		graphics.setColor(0, 0, 0);
		// Blacks out a 10-pixel strip just below where the illustration ends.
		graphics.fillRect(0, loadImage1.getHeight() + 10, MainCanvas.screenWidth, 10);
		// 滚动过半后切换插图
		if (textScroll > maxY / 2)
		{
			graphics.drawImage(loadImage2, 0, 10, 0);
		}
		else
		{
			graphics.drawImage(loadImage1, 0, 10, 0);
		}
		// Footer type 0 draws both buttons, the only screen that does.
		drawFooterButtons(graphics, (byte)0);
	}

	public void drawBackground(Graphics graphics)
	{
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.drawImage(titleImage, 0, 0, 0);
	}

	private void drawRanking(Graphics graphics)
	{
		// Moves from 200 to 65 in exactly 45 frames ((200 - 65) / 3) and then holds.
		scrollY -= 3;
		if (scrollY <= 65) {
			scrollY = 65;
		}
		drawBackground(graphics);
		drawText(graphics, "游戏排行 ", (byte)8, 55 + (MainCanvas.screenWidth - 176) / 2 - 8, 16, 0, 0);
		int spacingX = 18;
		int rowHeight = 18;
		int nameX = 30;
		int digitX = 60;
		// Each of the ten rows has nine glyphs: three letters at 30 + col * 18, then six digits at
		// 60 + col * 18. The digits therefore start at 114, leaving a gap after the name.
		for (int row = 0; row < 10; row++)
		{
			for (int col = 0; col < 9; col++)
			{
				int index;
				if (col < 3)
				{
					index = 0;
					// A character found in neither table keeps index 0 and shows the first cell.
					for (int k = 0; k < this.letters.length; k++) {
						if (scores[row].substring(col, col + 1).equals(this.letters[k]))
						{
							index = k;
							break;
						}
					}
					graphics.setClip(nameX + col * spacingX, row * rowHeight + scrollY, 7, 7);
					graphics.drawImage(letterImage, nameX + col * spacingX - index * 7, row * rowHeight + scrollY, 0);
				}
				else
				{
					index = 0;
					for (int k = 0; k < this.digits.length; k++) {
						if (scores[row].substring(col, col + 1).equals(this.digits[k]))
						{
							index = k;
							break;
						}
					}
					graphics.setClip(digitX + col * spacingX, row * rowHeight + scrollY, 7, 7);
					graphics.drawImage(numberImage, digitX + col * spacingX - index * 7, row * rowHeight + scrollY, 0);
				}
			}
		}
		drawFooterButtons(graphics, (byte)1);
	}

	/**
	 * Opens or creates the store, seeds it if it is empty, then sets GameUtil.newHighScore when
	 * the current score strictly beats any stored one. Any exception is only printed.
	 */
	public static void checkCompetition()
	{
		try
		{
			RecordStore store = null;
			store = RecordStore.openRecordStore("diyu", true);
			if (store.getNumRecords() == 0) {
				// 每条记录为三个字母的名字加六位分数
				for (int i = 0; i < 10; i++)
				{
					String name = "AAA";
					// Seeds descending scores: i = 1 gives 90000, padded to "090000", so the
					// record reads "AAA090000".
					String score = String.valueOf(100000 - i * 10000);
					int length = score.length();
					for (int j = 0; j < 6 - length; j++) {
						score = "0" + score;
					}
					byte[] bytes = (name + score).getBytes();
					store.addRecord(bytes, 0, bytes.length);
				}
			}
			GameUtil.newHighScore = false;
			for (int recordId = 1; recordId <= store.getNumRecords(); recordId++)
			{
				String record = new String(store.getRecord(recordId)).trim();
				// Characters after the three-letter name are parsed as the score. A tie does not
				// count as a high score because the comparison is strict.
				if (Integer.parseInt(record.substring(3, record.length())) < GameUtil.unusedCounter)
				{
					GameUtil.newHighScore = true;
					break;
				}
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			System.out.println("isCompetition:" + ex.toString());
		}
	}

	/**
	 * Finds the first record scoring below the new score, copies all records, then recreates the
	 * store with the new entry at that position. Later entries shift down one place and the tenth
	 * old entry drops off.
	 */
	public void saveRecord(String name)
	{
		try
		{
			RecordStore store = null;
			store = RecordStore.openRecordStore("diyu", true);
			int insertIndex = 0;
			for (int i = 1; i <= store.getNumRecords(); i++)
			{
				String record = new String(store.getRecord(i)).trim();
				if (Integer.parseInt(record.substring(3, record.length())) < GameUtil.unusedCounter)
				{
					insertIndex = i;
					break;
				}
			}
			// Turns the 1-based record id into a 0-based slot. With seeded scores and a new score
			// of 55000, id 6 (50000) matches, giving slot 5: slots 0-4 stay, slot 5 is new, slots
			// 6-9 take old 5-8, and the old 10000 is dropped.
			insertIndex--;
			String[] records = new String[10];
			for (int i = 1; i <= store.getNumRecords(); i++) {
				records[(i - 1)] = new String(store.getRecord(i)).trim();
			}
			String namePart = name;
			String scorePart = String.valueOf(GameUtil.unusedCounter);
			int length = scorePart.length();
			for (int j = 0; j < 6 - length; j++) {
				scorePart = "0" + scorePart;
			}
			String newRecord = namePart + scorePart;
			store.closeRecordStore();
			// Recreating the store restarts record ids at 1 in table order, which every reader
			// relies on when it loops from 1 to getNumRecords.
			RecordStore.deleteRecordStore("diyu");
			store = RecordStore.openRecordStore("diyu", true);
			for (int j = 0; j < 10; j++) {
				if (j == insertIndex)
				{
					// The character count is passed as the byte length; they agree because every
					// character written comes from the ASCII letters and digits tables.
					store.addRecord(newRecord.getBytes(), 0, newRecord.length());
				}
				else if (j < insertIndex)
				{
					store.addRecord(records[j].getBytes(), 0, records[j].length());
				}
				else if (j > insertIndex)
				{
					store.addRecord(records[(j - 1)].getBytes(), 0, records[(j - 1)].length());
				}
			}
			store.closeRecordStore();
			GameUtil.unusedCounter = 0;
			System.gc();
		}
		catch (RecordStoreException ex)
		{
			System.out.println("setRecord:" + ex.toString());
		}
	}

	/**
	 * Seeds the store the same way as checkCompetition and returns the records untrimmed. Slots
	 * beyond the record count stay null, and after an exception the array holds only what was
	 * read.
	 */
	private String[] loadScores()
	{
		String[] result = new String[10];
		try
		{
			RecordStore store = null;
			store = RecordStore.openRecordStore("diyu", true);
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < 10; i++)
				{
					String name = "AAA";
					String score = String.valueOf(100000 - i * 10000);
					int length = score.length();
					for (int j = 0; j < 6 - length; j++) {
						score = "0" + score;
					}
					byte[] bytes = (name + score).getBytes();
					store.addRecord(bytes, 0, bytes.length);
				}
			}
			for (int i = 1; i <= store.getNumRecords(); i++) {
				result[(i - 1)] = new String(store.getRecord(i));
			}
			store.closeRecordStore();
			store = null;
		}
		catch (Exception ex)
		{
			System.out.println("getcom:" + ex.toString());
		}
		return result;
	}

	/**
	 * Builds the name from the three letter indices. The indices are kept, so the next entry
	 * starts from the last name; only the slot cursor resets.
	 */
	private void submitName()
	{
		saveRecord(letters[nameIndices[0]] + letters[nameIndices[1]] + letters[nameIndices[2]]);
		cursorChar = 0;
	}

	/**
	 * Each frame clears the screen, advances frameCount and draws stages that start at fixed frame
	 * thresholds. Each stage clamps its step so it freezes in its final pose, and later stages are
	 * drawn over earlier ones.
	 */
	private void drawOpeningAnimation(Graphics graphics)
	{
		try
		{
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			frameCount += 1;
			if (frameCount >= 1)
			{
				// The second block slides right 4 pixels per frame over frames 1-6, ending 23
				// pixels from its start (6 * 4 - 1).
				int step = frameCount < 7 ? frameCount : 6;
				fillBlock(graphics, animX + 20, animY, 20, 20, 1);
				fillBlock(graphics, animX + 20 + step * 4 - 1, animY, 20, 20, 1);
			}
			if ((frameCount >= 7) && (frameCount < 13))
			{
				// Drawn only during frames 7-12, while the two outer blocks spread apart 4 pixels
				// per frame.
				fillBlock(graphics, animX + 20 - (frameCount - 7) * 4, animY, 20, 20, 1);
				fillBlock(graphics, animX + 43 + (frameCount - 7) * 4, animY, 20, 20, 1);
			}
			if (frameCount >= 13)
			{
				// Frames 13-18 move two blocks vertically in opposite directions, up to 20 pixels.
				int step = frameCount < 19 ? frameCount : 18;
				fillBlock(graphics, animX, animY - (step - 13) * 4, 20, 20, 1);
				fillBlock(graphics, animX + 63, animY + (step - 13) * 4, 20, 20, 1);
			}
			if (frameCount >= 19)
			{
				int step = frameCount < 24 ? frameCount : 23;
				// Each square grows while its offset shrinks: at step 19 the offset is 8 and the
				// drawn size 0, at step 21 they are 4 and 8, and at step 23 they are 0 and 16.
				int offset = (23 - step) * 2;
				int size = 16 - (step - 19) * 4;
				fillBlock(graphics, animX + 2 + offset, animY - 18 + offset, 16 - size, 16 - size, 2);
				fillBlock(graphics, animX + 22 + offset, animY + 2 + offset, 16 - size, 16 - size, 2);
				fillBlock(graphics, animX + 45 + offset, animY + 2 + offset, 16 - size, 16 - size, 2);
				fillBlock(graphics, animX + 65 + offset, animY + 22 + offset, 16 - size, 16 - size, 2);
			}
			if (frameCount >= 22)
			{
				int step = frameCount < 27 ? frameCount : 26;
				int offset = (26 - step) * 2;
				int size = 16 - (step - 22) * 4;
				fillBlock(graphics, animX + 22 + offset, animY - 18 + offset, 16 - size, 16 - size, 2);
				fillBlock(graphics, animX + 22 + offset, animY + 22 + offset, 16 - size, 16 - size, 2);
				fillBlock(graphics, animX + 65 + offset, animY + 2 + offset, 16 - size, 16 - size, 2);
				fillBlock(graphics, animX + 65 + offset, animY + 42 + offset, 16 - size, 16 - size, 2);
			}
			if (frameCount >= 25)
			{
				int step = frameCount < 29 ? frameCount : 28;
				int offset = (28 - step) * 2;
				// Level-3 squares grow 4 pixels per frame over four frames, from 0 to 12, with the
				// offset falling from 6 to 0.
				int size = 12 - (step - 25) * 4;
				fillBlock(graphics, animX + 4 + offset, animY - 16 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 24 + offset, animY + 4 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 47 + offset, animY + 4 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 67 + offset, animY + 24 + offset, 12 - size, 12 - size, 3);
			}
			if (frameCount >= 27)
			{
				int step = frameCount < 31 ? frameCount : 30;
				int offset = (30 - step) * 2;
				int size = 12 - (step - 27) * 4;
				fillBlock(graphics, animX + 24 + offset, animY - 16 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 24 + offset, animY + 24 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 67 + offset, animY + 4 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 67 + offset, animY + 44 + offset, 12 - size, 12 - size, 3);
			}
			if (frameCount >= 29)
			{
				int step = frameCount < 33 ? frameCount : 32;
				int offset = (32 - step) * 2;
				int size = 12 - (step - 29) * 4;
				fillBlock(graphics, animX + 40 + offset, animY - 14 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 24 + offset, animY + 40 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 83 + offset, animY + 6 + offset, 12 - size, 12 - size, 3);
				fillBlock(graphics, animX + 67 + offset, animY + 60 + offset, 12 - size, 12 - size, 3);
			}
			if (frameCount >= 32)
			{
				int step = frameCount < 37 ? frameCount : 36;
				int offset = (36 - step) * 1;
				// Level-4 squares grow 2 pixels per frame, from 0 to 8, while the offset drops 1
				// pixel per frame from 4 to 0.
				int size = 8 - (step - 32) * 2;
				fillBlock(graphics, animX + 6 + offset, animY - 14 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 26 + offset, animY + 6 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 49 + offset, animY + 6 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 69 + offset, animY + 26 + offset, 8 - size, 8 - size, 4);
			}
			if (frameCount >= 35)
			{
				int step = frameCount < 40 ? frameCount : 39;
				int offset = (39 - step) * 1;
				int size = 8 - (step - 35) * 2;
				fillBlock(graphics, animX + 26 + offset, animY - 14 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 26 + offset, animY + 26 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 69 + offset, animY + 6 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 69 + offset, animY + 46 + offset, 8 - size, 8 - size, 4);
			}
			if (frameCount >= 38)
			{
				int step = frameCount < 43 ? frameCount : 42;
				int offset = (42 - step) * 1;
				int size = 8 - (step - 38) * 2;
				fillBlock(graphics, animX + 42 + offset, animY - 12 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 26 + offset, animY + 42 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 85 + offset, animY + 8 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 69 + offset, animY + 62 + offset, 8 - size, 8 - size, 4);
			}
			if (frameCount >= 41)
			{
				int step = frameCount < 46 ? frameCount : 45;
				int offset = (45 - step) * 1;
				int size = 8 - (step - 41) * 2;
				fillBlock(graphics, animX + 55 + offset, animY - 10 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 26 + offset, animY + 55 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 98 + offset, animY + 10 + offset, 8 - size, 8 - size, 4);
				fillBlock(graphics, animX + 69 + offset, animY + 75 + offset, 8 - size, 8 - size, 4);
			}
			// Frames 45-72 hold the finished picture; on frame 73 control returns to the menu.
			if (frameCount > 44)
			{
				if (frameCount > 72)
				{
					frameCount = 0;
					screen = 3;
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("TT:" + ex.toString());
		}
	}

	/**
	 * Levels 1-4 run from light orange to dark brown; any other level keeps the current colour.
	 */
	private static void fillBlock(Graphics graphics, int x, int y, int width, int height, int level)
	{
		switch (level)
		{
		case 1:
			graphics.setColor(255, 155, 76);
			break;
		case 2:
			graphics.setColor(255, 112, 22);
			break;
		case 3:
			graphics.setColor(180, 70, 0);
			break;
		case 4:
			graphics.setColor(100, 40, 0);
		}
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Clips to the area under the title image, less a 10-pixel footer margin, and advances
	 * textScroll by one pixel per call, wrapping to 0 once it passes limitY. Rows of charsPerLine
	 * characters are drawn one character at a time, 20 pixels apart, with rows 22 pixels apart.
	 */
	private void drawScrollingText(Graphics graphics, String text, byte charsPerLine, int x, int y, int limitY)
	{
		try
		{
			graphics.setClip(0, titleImage.getHeight(), MainCanvas.screenWidth, MainCanvas.screenHeight - titleImage.getHeight() - 10);
			graphics.setColor(255, 255, 255);
			textScroll++;
			if (textScroll > limitY) {
				textScroll = 0;
			}
			// The last row takes the remainder. With 25 characters at 10 per line, rows 0-2 exist
			// and row 2 holds characters 20-24; when the length is an exact multiple, the last row
			// is empty.
			for (int lineIndex = 0; lineIndex < text.length() / charsPerLine + 1; lineIndex++) {
				// Rows above y 20 are skipped, and the loop stops at the first row below the
				// screen.
				if (y - textScroll + lineIndex * 22 >= 20)
				{
					if (y - textScroll + lineIndex * 22 > MainCanvas.screenHeight) {
						break;
					}
					graphics.setFont(GameUtil.smallFont);
					String lineText;
					if (lineIndex == text.length() / charsPerLine) {
						lineText = text.substring(lineIndex * charsPerLine, text.length());
					} else {
						lineText = text.substring(lineIndex * charsPerLine, charsPerLine * (lineIndex + 1));
					}
					for (int charIndex = 0; charIndex < lineText.length(); charIndex++)
					{
						graphics.drawString(lineText.substring(charIndex, charIndex + 1), x + charIndex * 20, y - textScroll + lineIndex * 22, 0);
						GameUtil.drawPlaceholder(graphics, x + charIndex * 20, y - textScroll + lineIndex * 22, 0);
					}
				}
			}
			// Restores the full clip for the footer and later drawing.
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
		catch (Exception ex)
		{
			System.out.println("text:" + ex.toString());
		}
	}

	/**
	 * Splits text the same way as drawScrollingText, without scrolling. It starts at startRow and
	 * stops after drawing row maxRow, so titles called with 0 and 0 draw a single row.
	 */
	private void drawText(Graphics graphics, String text, byte charsPerLine, int x, int y, int startRow, int maxRow)
	{
		try
		{
			graphics.setColor(216, 216, 216);
			graphics.setFont(GameUtil.smallFont);
			String s1;
			for (int row = startRow; row < text.length() / charsPerLine + 1; row++)
			{
				if (row == text.length() / charsPerLine)
				{
					s1 = text.substring(row * charsPerLine, text.length());
				}
				else {
					s1 = text.substring(row * charsPerLine, charsPerLine * (row + 1));
				}
				for (int c = 0; c < s1.length(); c++)
				{
					graphics.drawString(s1.substring(c, c + 1), x + c * 20, y + (row - startRow) * 22, 0);
					GameUtil.drawPlaceholder(graphics, x + c * 20, y + (row - startRow) * 22, 0);
				}
				// The check comes after drawing, so maxRow is included; drawEnd's 14 allows up to
				// 15 rows.
				if (row >= maxRow) {
					break;
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("text1:" + ex.toString());
		}
	}

	/**
	 * Type 0 draws both buttons, 1 only menuTexts[5] at bottom right, and 2 only menuTexts[6] at
	 * bottom left. The clip is reset first so an earlier clip cannot hide them.
	 */
	private void drawFooterButtons(Graphics graphics, byte button)
	{
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		switch (button)
		{
		case 0:
			GameUtil.drawOutlinedText(graphics, GameUtil.menuTexts[6], 5, MainCanvas.screenHeight - 25, 0);
			GameUtil.drawOutlinedText(graphics, GameUtil.menuTexts[5], MainCanvas.screenWidth - 36 - 5, MainCanvas.screenHeight - 25, 0);
			break;
		case 1:
			GameUtil.drawOutlinedText(graphics, GameUtil.menuTexts[5], MainCanvas.screenWidth - 36 - 5, MainCanvas.screenHeight - 25, 0);
			break;
		case 2:
			GameUtil.drawOutlinedText(graphics, GameUtil.menuTexts[6], 5, MainCanvas.screenHeight - 25, 0);
		}
	}
}
