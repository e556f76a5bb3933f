/*
 * Static helpers shared by the game: they save and play background MIDI, draw outlined text and an
 * enemy health bar, and settle collisions between the hero, NPCs and pickups. updateNpcAction is
 * the combat step for one NPC. It checks vertical closeness with isHitting and box overlap with
 * the three overlap tests, then changes hp and variants through applyDamage and initSprite. It
 * records the NPC it struck with setHitBar so that drawHitBar can show it. All state is static and
 * shared: music flags, hitBar, lastHitBar, hitBarFrames and objectOrder. loadMusicSetting must run
 * before saveMusicSetting, and stopMusic must run before playMusic to change track.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import app.sprite.ActionType;

public class GameUtil extends ActionType{
	
	public static final byte NONE_ACTION=0; // 按键操作
	
	public static final byte ACTION_MINUS_ONE=-1; // 菜单界面游戏返回按钮
	public static final byte ACTION_MINUS_TWO=-2;
	public static final byte ACTION_MINUS_THREE=-3;
	public static final byte ACTION_MINUS_FOUR=-4;
	public static final byte ACTION_MINUS_FIVE=-5;
	public static final byte ACTION_MINUS_SIX=-6;
	public static final byte ACTION_MINUS_SEVEN=-7;
	
	/**
	 * These values equal the character codes of '1'..'9' and '0', the same as MIDP Canvas KEY_NUM
	 * constants.
	 */
	public static final byte KEY_1=49; // 按键组合
	public static final byte KEY_2=50;
	public static final byte KEY_3=51;
	public static final byte KEY_4=52;
	public static final byte KEY_5=53;
	public static final byte KEY_6=54;
	public static final byte KEY_7=55;
	public static final byte KEY_8=56;
	public static final byte KEY_9=57;
	public static final byte KEY_0=48;
	
	public static final byte TYPE_1=1; // 菜单播放“游戏暂停” 位置提升 y-45
	public static final byte TYPE_2=2;
	public static final byte TYPE_3=3;
	public static final byte TYPE_4=4;
	public static final byte TYPE_5=5;//数字 0
	public static final byte TYPE_6=6;//数字 1
	public static final byte TYPE_7=7;//数字 2
	public static final byte TYPE_8=8;//数字 3
	public static final byte TYPE_9=9;//数字 4
	public static final byte TYPE_10=10;//数字 5
	public static final byte TYPE_11=11;// "旱滩”顶盖
	public static final byte TYPE_12=12;//“厂房”顶盖
	public static final byte TYPE_13=13;//"泰岩”顶盖
	public static final byte TYPE_14=14;//胜利界面
	public static final byte TYPE_15=15;//内存不足
	public static final byte TYPE_16=16;//加载中界面
	public static final byte TYPE_17=17;// "泰岩"初章
	
	/**
	 * Index 0 holds the sprite type id of the last NPC struck, and 0 hides the bar; index 1 holds
	 * that NPC's hp.
	 */
	public static int[] hitBar = new int[2];
	public static int[] lastHitBar = new int[2];
	public static byte unusedByte = 0;
	/**
	 * Counts frames in which drawHitBar saw no change; past 40 the bar is hidden.
	 */
	public static int hitBarFrames = 0;
	public static boolean newHighScore = false;
	public static int unusedCounter = 0;

	public static final byte STATE_1=1; // 精灵状态
	public static final byte STATE_2=2;
	public static final byte STATE_3=3;
	public static final byte STATE_4=4;
	public static final byte STATE_5=5;
	public static final byte STATE_6=6; // hero状态 死亡  炸弹
	public static final byte STATE_7=7; // hero状态 fire  fire 水草 钉子
	public static final byte STATE_8=8; // hero的状态  伤害
	
	public static final byte STATE_21=21;
	public static final byte STATE_22=22;
	public static final byte STATE_23=23;
	public static final byte STATE_24=24;
	
	public static final byte STATE_30=30;
	
	public static final byte STATE_35=35; // hero状态 stay
	
	public static final byte STATE_41=41;
	public static final byte STATE_42=42;//休息状态
	
	public static final byte DIR_1=1; // 精灵运动方向
	public static final byte DIR_0=0;
	public static final byte DIR_2=2;
	public static final byte DIR_5=5;
	public static final byte DIR_3=3;
	public static final byte DIR_4=4;
	
	public static final byte FACE_0=0; // heroface npcface
	public static final byte FACE_1=1;
	public static final byte FACE_2=2;
	public static final byte FACE_3=3;
	public static final byte FACE_4=4;
	public static final byte FACE_5=5;

	public static final byte FACE_6=6; // npc face
	public static final byte FACE_7=7;
	public static final byte FACE_8=8;
	public static final byte FACE_9=9;
	public static final byte FACE_10=10;
	public static final byte FACE_11=11;

	
	public static final String[] menuTexts={"开始游戏","帮    助","游戏排行","关    于","结    束","返回","确定","游 戏 暂 停","音乐：","开","关","取消"};


	/**
	 * drawOutlinedText uses this font for types 0 to 2 and boldFont for types 3 and 4.
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Guards both playMusic and stopMusic; musicPlayer is only used while this is true.
	 */
	public static boolean musicPlaying;
	public static Player musicPlayer;
	/**
	 * Saved as "Y" or "N" in record 1 of the "MusicType" record store.
	 */
	public static boolean musicOn;
	/**
	 * playMusic maps 1 to /1.mid, 2 or 3 to /2.mid, 4 to /3.mid and 5 to /4.mid; the default 5
	 * plays /4.mid.
	 */
	public static byte musicType = 5;
	/**
	 * Indices into MainCanvas.heroes, put in order by sortObjectsByY; it must be set before that
	 * call.
	 */
	public static short[] objectOrder;
	public static byte unusedByte2 = 0;
	public static final byte TYPE_18=18;
	public static final byte TYPE_22=22;


	/**
	 * On first run the store is empty, so this adds "Y" as record 1 and turns music on. Later runs
	 * read record 1, and any text but "Y" turns music off. Any exception is swallowed and musicOn
	 * keeps its old value.
	 */
	public static void loadMusicSetting(){
		try{
			RecordStore recordStore = RecordStore.openRecordStore("MusicType", true);
			if (recordStore.getNumRecords() == 0){
				byte[] bytes = "Y".getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				musicOn = true;
			}else{
				String tmp = new String(recordStore.getRecord(1));
				if (tmp.equals("Y")){
					musicOn = true;
				}else {
					musicOn = false;
				}
			}
			recordStore.closeRecordStore();
			Runtime.getRuntime().gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Overwrites record 1, so loadMusicSetting must have created it first. Otherwise setRecord
	 * throws and the error is only printed.
	 */
	public static final void saveMusicSetting(){
		try{
			RecordStore recordStore = RecordStore.openRecordStore("MusicType", true);
			String tmp = (musicOn == true) ? "Y" : "N";
			byte[] tmpBytes = tmp.getBytes();
			recordStore.setRecord(1, tmpBytes, 0, tmpBytes.length);
			recordStore.closeRecordStore();
		} catch (Exception e){
			System.out.println("update music error: " + e.toString());
		}
	}

	/**
	 * Does nothing while music is off or already playing, so a change of musicType takes effect
	 * only after stopMusic. A musicType outside 1 to 5 leaves the stream null, so createPlayer
	 * throws and the exception is printed.
	 */
	public static void playMusic(){
		InputStream inputStream = null;
		Object obj = new Object();
		try{
			if(musicOn){
				if(!musicPlaying){
					if (musicType == 1){
						inputStream = obj.getClass().getResourceAsStream("/1.mid");
					} else if (musicType == 3 || musicType == 2){
						inputStream = obj.getClass().getResourceAsStream("/2.mid");
					} else if (musicType == 4){
						inputStream = obj.getClass().getResourceAsStream("/3.mid");
					} else if (musicType == 5){
						inputStream = obj.getClass().getResourceAsStream("/4.mid");
					}
					musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
					// A loop count of -1 makes the player repeat the track without end.
					musicPlayer.setLoopCount(-1);
					// The player is prefetched before its VolumeControl is fetched; the level is
					// set to 100, the top of that control's 0 to 100 range.
					musicPlayer.prefetch();
					((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(100);
					musicPlayer.start();
					musicPlaying = true;
				}
			}
		} catch (Exception e){
			System.out.println("Open mid Err " + e);
			// For this one exception text the player is closed and playMusic runs again.
			if (e.toString().equals("javax.microedition.media.MediaException: -18")){
				stopMusic();
				playMusic();
				return ;
			}
		}
	}
	
	/**
	 * realize is called before close. Clearing musicPlaying lets the next playMusic build a new
	 * player.
	 */
	public static void stopMusic(){
		try{
			if(musicPlaying){
				musicPlayer.realize();
				musicPlayer.close();
				musicPlaying = false;
			}
		} catch(Exception e){
			System.out.println("Close Mid Err " + e);
		}
	}

	/**
	 * Draws the text four times in the outline color, shifted one pixel left, right, up and down,
	 * then once on top at (x, y) in the text color. A fontType outside 0 to 4 keeps the current
	 * font and draws every pass in color 0.
	 */
	public static final void drawOutlinedText(Graphics gc,String text,int x,int y,int fontType)
	{
		int outlineColor = 0;
		int textColor = 0;

		switch(fontType) { // 大小字体
		case 0:
			gc.setFont(smallFont);
			textColor = 16777215;
			outlineColor = 1412050;
			break;
		case 1:
			gc.setFont(smallFont);
			textColor = 11934256;
			outlineColor = 14011949;
			break;
		case 2:
			gc.setFont(smallFont);
			textColor = 16776960;
			outlineColor = 0;
			break;
		case 3:
			gc.setFont(boldFont);
			textColor = 0;
			outlineColor = 16776960;
			break;
		case 4:
			gc.setFont(boldFont);
			textColor = 16711680;
			outlineColor = 16776960;
			break;
		}
		gc.setColor(outlineColor);
		gc.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
		gc.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
		gc.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
		gc.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
		gc.setColor(textColor);
		gc.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}



	  /**
	   * Runs four checks in order, and an earlier check can change variants that a later one
	   * tests. Any exception appends "playwithNPC" to MainCanvas.message. An NPC in variant 6, 8
	   * or 10 is skipped entirely.
	   */
	  public static void updateNpcAction(NpcBehavior npc, int npcIndex, boolean useAltPos)
	  {
	    try
	    {
	    	if ((npc.getVariant(npcIndex) != 6) && (npc.getVariant(npcIndex) != 8) && (npc.getVariant(npcIndex) != 10))  //Npc 不是死亡状态 伤害  
	        {
	    		if((npc.getVariant(npcIndex) == 7) && MainCanvas.player.getVariant(0) != 6) { // Npc  fire冲刺
	    			npc.initSprite(0, 0, 0);//Npc 变为站立状态
	    		}

	    		if((MainCanvas.player.getVariant(0) == 7) && (npc.getVariant(npcIndex) == 7)) // hero 与Npc 都是fire冲刺状态
	    		{
	    			npc.addHp(npcIndex, (short)-10); // hp 减少10
	    			npc.initSprite(0, 6, 0);// Npc适中Boom
	    		}
	    		// Hero variants 2, 12 to 15 and 17 attack. A hit needs matching feet height, an
	    		// NPC type other than 7, and overlap of the hero's offset box with the NPC's body
	    		// box.
	    		if ((MainCanvas.player.getVariant(0) == 2) || ((MainCanvas.player.getVariant(0) > 11) && (MainCanvas.player.getVariant(0) < 16)) || (MainCanvas.player.getVariant(0) == 17)) // hero吃东西 或者 fire爆炸...
	    		{
	    			if ((isHitting(MainCanvas.player, 0, npc, npcIndex)) && (npc.getSpriteTypeId(npcIndex) != 7) && (isHeroInRange(npc, npcIndex))) { // hero 与 Npc 碰撞
	    				MainCanvas.player.stunned = true; // hero颤抖
	    				// applyDamage takes hp only from types 1 or 5 in variant 2 and then
	    				// returns true. Otherwise the branch below sets the NPC's variant and
	    				// takes hp itself.
	    				byte damage = 3; // 每次伤害值

	    				if(MainCanvas.player.getVariant(0) == 2){  // hero 在吃
	    					if(MainCanvas.player.getFrameIndex(0) == 57)
	    					{
	    						if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    							npc.initSprite(npcIndex, 4, 1);
	    						}
	    						// This line runs even when applyDamage returned true. For a type 1
	    						// NPC in variant 2 at frame 57, the NPC loses 3 + 3 = 6.
	    						npc.addHp(npcIndex, (short)(-damage));
	    					}
	    				}
	    				else if(MainCanvas.player.getVariant(0) == 12){
	    					if(MainCanvas.player.getFrameIndex(0) == 57) // 冲刺全屏爆炸
	    					{
	    						if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    							npc.initSprite(npcIndex, 4, 0);
	    						}
	    						npc.addHp(npcIndex, (short)(-damage));
	    					}
	    					else if (MainCanvas.player.getFrameIndex(0) == 36) // 冲刺顺
	    					{
	    						if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    							npc.initSprite(npcIndex, 4, 1);
	    							npc.addHp(npcIndex, (short)(-damage));
	    						}
	    					}
	    				}
	    				else if(MainCanvas.player.getVariant(0) == 13){ // hero 跑出全屏
	    					// Whichever variant is chosen, the NPC below loses 2*3 = 6 hp.
	    					if (MainCanvas.player.progress < 159)// hp减少6 Npc 界面回去原来（y 加上帧动画高 flag） 死亡
	    					{
	    						if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    							npc.initSprite(npcIndex, 6, 0);
	    						}
	    					}

	    					else if (!GameUtil.applyDamage(npc, npcIndex, damage))  // Npc 轻伤
	    					{
	    						npc.initSprite(npcIndex, 4, 0);
	    					}
	    					npc.addHp(npcIndex, (short)(-2*damage));
	    				}
	    				else if(MainCanvas.player.getVariant(0) == 14){ // hero 冰冻 hp减10 Npc轻伤（硬直） 
	    					if((MainCanvas.player.getFrameIndex(0) == 44) || (MainCanvas.player.getFrameIndex(0) == 46))
	    					{
	    						if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    							npc.initSprite(npcIndex, 4, 0);
	    						}
	    						npc.addHp(npcIndex, (short)(-damage));
	    					}
	    					else if (MainCanvas.player.getFrameIndex(0) == 45) //	hero冲刺（顺）Npc轻伤（跑）
	    					{
	    						if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    							npc.initSprite(npcIndex, 4, 1);
	    						}
	    						npc.addHp(npcIndex, (short)(-damage));
	    					}
	    					else{ //  hero站立 hp减6  Npc死亡(y 加上 帧动画高 fg)
	    						if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    							npc.initSprite(npcIndex, 6, 0);
	    							npc.addHp(npcIndex, (short)(-3*damage));
	    						}
	    					}
	    				}
	    				else if(MainCanvas.player.getVariant(0) == 15){ // hero 爆炸坐标 Npc死亡（y 加上 帧动画高 fg）
	    					if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    						npc.initSprite(npcIndex, 6, 0);
	    						npc.addHp(npcIndex, (short)(-4*damage));
	    					}
	    				}
	    				else if((MainCanvas.player.getVariant(0) == 17)){ //hero 爆炸  Boom 		Npc死亡
	    					{
	    						if (!GameUtil.applyDamage(npc, npcIndex, damage)) {
	    							npc.initSprite(npcIndex, 6, 0);
	    							npc.addHp(npcIndex, (short)(-3*damage));
	    						}
	    					}

	    				}

	    				// Whatever the branch, hp at or below 0 forces variant 6.
	    				if (npc.getHp(npcIndex) <= 0) {
	    					npc.initSprite(npcIndex, 6, 0); // hp小于等于零切换为死亡
	    				}

	    				// Keeps the hero's progress at or below 318, the same cap as
	    				// playWithObject.
	    				if (MainCanvas.player.progress > 318) { // 大于屏幕进度  等于屏幕进度
	    					MainCanvas.player.progress = 318;
	    				}

	    				// Records the hp after every deduction above, so the bar shows the final
	    				// value.
	    				setHitBar(npc.getSpriteTypeId(npcIndex), npc.getHp(npcIndex)); // 吃的 Npc的关卡 Npc血
	    				 }

	    			}
	    			// Together these tests limit the NPC to variants 1 to 3. An NPC that the block
	    			// above put into variant 4 or 6 is skipped.
	    			if ((npc.getVariant(npcIndex) != 4) && (npc.getVariant(npcIndex) != 6) && (npc.getVariant(npcIndex) != 7) && (npc.getVariant(npcIndex) != 8)
	    					&& (npc.getVariant(npcIndex) > 0) && (npc.getVariant(npcIndex) < 4) 
	    					&& (MainCanvas.player.getVariant(0) != 16) 
	    					&& ((MainCanvas.player.getVariant(0) < 3) 
	    						|| (MainCanvas.player.getVariant(0) == 6) 
	    						|| (MainCanvas.player.getVariant(0) == 9) 
	    						|| (MainCanvas.player.getVariant(0) > 10)))
	    			{

	    				if (((isHitting(MainCanvas.player, 0, npc, npcIndex))) && 
	    						(isCreatureInHero(npc, npcIndex)))  // hero与Npc碰撞 Npc活着
	    				{
	    					// A moving NPC (variant 1) takes 2 energy and any other takes 5. The
	    					// hero's variant 3 or 4 depends on the NPC's type and frame.
	    					if (npc.getVariant(npcIndex) != 1) {  //	Npc不是跑动
	    						MainCanvas.player.energyBar -= 5; // Npc伤害到hero能量5
	    						if ((npc.getSpriteTypeId(npcIndex) == 6) && ((npc.getFrameIndex(npcIndex) == 14) || (npc.getFrameIndex(npcIndex) == 15))) { // Npc 炸弹切换为相同动作
	    							MainCanvas.player.initSprite(0, 4, 0);
	    						}else{
	    							MainCanvas.player.initSprite(0, 3, 0); // hero颤抖
	    						}
	    					} else {
	    						MainCanvas.player.energyBar -= 2; 
	    						if (npc.getSpriteTypeId(npcIndex) != 7) {
	    							MainCanvas.player.initSprite(0, 4, 0); // hero  (Npc不是fire  hero换为相同动作)
	    						} else {
	    							MainCanvas.player.initSprite(0, 3, 0); // hero 颤抖
	    						}
	    					}

	    					// If energy has run out, the hero is forced into variant 3 even if a
	    					// branch above chose 4.
	    					if ((MainCanvas.player.energyBar <= 0) && (MainCanvas.player.getVariant(0) != 3))  // hero 切换hp 值  不等于颤抖 切换成颤抖状态
	    						MainCanvas.player.initSprite(0, 3, 0);
	    				}
	    			}
	    			// Needs the hero in variant 1, 18 or 19 and the NPC in variant 0 or 5 at the
	    			// same feet height. The NPC must be on the side the hero faces: to the left
	    			// when isFlipped, to the right otherwise. Their bodies must also overlap.
	    			if (((MainCanvas.player.getVariant(0) == 1) || (MainCanvas.player.getVariant(0) == 18) || (MainCanvas.player.getVariant(0) == 19)) && 
	    					((npc.getVariant(npcIndex) == 0) || (npc.getVariant(npcIndex) == 5)) && 
	    					(isHitting(MainCanvas.player, 0, npc, npcIndex)) &&  // hero与Npc碰撞  并且Npc状态在 站立或者后跑
	    	    			(((npc.getX(npcIndex) < MainCanvas.player.getX(0)) && (MainCanvas.player.isFlipped(0))) || // hero跑   Npc 在Hero的左边 并且hero在往左跑  
	    	    				((npc.getX(npcIndex) > MainCanvas.player.getX(0)) && (!MainCanvas.player.isFlipped(0)))) && // hero跑   Npc 在Hero的右边 并且hero在往右跑
	    	    			(isHeroInCreature(npc, npcIndex)) &&  // hero与Npc相遇
	    					(MainCanvas.player.getVariant(0) != 6) && // hero 不是 Boom
	    					(MainCanvas.player.getVariant(0) != 7)) // hero 不是死亡
	    	    					{
	    						MainCanvas.player.initSprite(0, 6, 0); // hero  Boom
	    				// The NPC's variant here is 0 or 5, so this test always passes. The NPC is
	    				// put 10 pixels to the hero's facing side, at the hero's y, and faces
	    				// opposite to the flip.
	    				if (npc.getVariant(npcIndex) != 7) // Npc  不是fire
	    				{
	    					if (MainCanvas.player.isFlipped(0)) {
	    					npc.setFacing(npcIndex, false);
	    					npc.setPosition(npcIndex, MainCanvas.player.getX(0) - 10, MainCanvas.player.getY(0));
	    					} 
	    					else {
	    						npc.setFacing(npcIndex, true);
	    						npc.setPosition(npcIndex, MainCanvas.player.getX(0) + 10, MainCanvas.player.getY(0));
	    					}

	    					npc.initSprite(npcIndex, 7, 0);
	    				}

	    			}

	    			if ((npc.getVariant(npcIndex) != 4) && 
	    					(npc.getVariant(npcIndex) != 6) && 
	    					(npc.getVariant(npcIndex) != 7) && 
	    					(npc.getVariant(npcIndex) != 8))
	    			{
	    				if(npc.getSpriteTypeId(npcIndex) != 7){


	    					// Slot 0 of player is the hero, so the scan starts at 1. It skips free
	    					// slots and type 42, and for these slots isHitting compares
	    					// positions[heroID] instead of the feet.
	    					for(int heroID = 1; heroID < MainCanvas.player.getCapacity();++heroID)
	    					{
	    						if ((!(MainCanvas.player.isFree(heroID))) && 
	    								(MainCanvas.player.getSpriteTypeId(heroID) != 42) && 

	    		    					(isHitting(MainCanvas.player, heroID, npc, npcIndex))) // heroID 与 Npc 高度相近
						    						    					{
	    							if(MainCanvas.player.getX(heroID) + MainCanvas.player.getBodyX(heroID) + MainCanvas.player.getBodyWidth(heroID) >= npc.getX(npcIndex) + npc.getBodyX(npcIndex)
	    			    					&& (MainCanvas.player.getX(heroID) + MainCanvas.player.getBodyX(heroID)  <= npc.getX(npcIndex) + npc.getBodyX(npcIndex) + npc.getBodyWidth(npcIndex))
	    			    					&& (MainCanvas.player.getY(heroID) + MainCanvas.player.getBodyY(heroID) + MainCanvas.player.getBodyHeight(heroID) >= npc.getY(npcIndex) + npc.getBodyY(npcIndex))
	    			    					&& (MainCanvas.player.getY(heroID) + MainCanvas.player.getBodyY(heroID) <= npc.getY(npcIndex) + npc.getBodyY(npcIndex) + npc.getBodyHeight(npcIndex)))	// hero与Npc碰撞
		    						

	    								{
	    								// A type 41 slot is freed on contact. Every hitting slot
	    								// costs the NPC 10 hp and sets variant 6, and the return
	    								// means at most one slot acts per call.
	    								if (MainCanvas.player.getSpriteTypeId(heroID) == 41) // hero为buringboy
	    									MainCanvas.player.setFree(heroID, true); // hero不可见
	    								npc.addHp(npcIndex, (short)(-10)); // hp 减少10
	    								npc.initSprite(npcIndex, 6, 0); // Npc Boom  
	    								return;
	    								}

	    						}

	    					}

	    				}

	    			}

	    			return;
	    		}
	    	}
	    catch (Exception ex) {
	    	MainCanvas.message += "playwithNPC";
	    	}
	    	}


	  public static void setHitBar(int heroType, int hp)
	  {
	    hitBar[0] = heroType; // Npc的关卡
	    hitBar[1] = hp; // Npc血
	  }

	  /**
	   * Returns false and changes nothing unless the NPC is type 1 or 5 and in variant 2.
	   * Otherwise it takes the damage, updates the bar, and on hp at or below 0 sets variant 6
	   * with feet y = y + bodyY + bodyHeight. Example: y 40, bodyY 10, bodyHeight 20 gives 70.
	   */
	  public static boolean applyDamage(NpcBehavior npc, int npcIndex, byte damage)
	  {
	    if ((npc.getSpriteTypeId(npcIndex) != 1) && (npc.getSpriteTypeId(npcIndex) != 5)) return false; // 不是关卡一或者关卡5
	    if (npc.getVariant(npcIndex) != 2) return false; // Npc 不在冲刺（顺）状态

	    npc.addHp(npcIndex, (short)-damage); // Npc的hp减去要伤害 
	    setHitBar(npc.getSpriteTypeId(npcIndex),npc.getHp(npcIndex));  // Npc的关卡 Npc的hp
	    if (npc.getHp(npcIndex) <= 0) // hp小于等于0
	    {
	      npc.initSprite(npcIndex, 6, 0); // 爆炸状态
	      npc.setFeetY(npcIndex, (short)(npc.getY(npcIndex) + npc.getBodyY(npcIndex) + npc.getBodyHeight(npcIndex))); // npc动画的y坐标+帧动画的高度+flag 
	    }
	    return true;
	  }

	  /**
	   * Tests the hero's offset/size box against the NPC's body box. Edges are inclusive, so boxes
	   * that only touch still count.
	   */
	  public static boolean isHeroInRange(NpcBehavior npc, int npcIndex)
	  {
		  if((MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0) + MainCanvas.player.getSizeX(0) >= npc.getX(npcIndex) + npc.getBodyX(npcIndex)
	    	  && MainCanvas.player.getX(0) + MainCanvas.player.getOffsetX(0) <= npc.getX(npcIndex) + npc.getBodyX(npcIndex) + npc.getBodyWidth(npcIndex)
	    	  && MainCanvas.player.getY(0) + MainCanvas.player.getOffsetY(0) + MainCanvas.player.getSizeY(0) >= npc.getY(npcIndex) + npc.getBodyY(npcIndex)
	    	  && MainCanvas.player.getY(0) + MainCanvas.player.getOffsetY(0) <= npc.getY(npcIndex) + npc.getBodyY(npcIndex) + npc.getBodyHeight(npcIndex)) == true) {
	    	  return true;
	    	  }
	    return false;
	  }

	  /**
	   * The reverse of isHeroInRange: the NPC's offset/size box against the hero's body box, edges
	   * inclusive.
	   */
	  public static boolean isCreatureInHero(NpcBehavior npc, int npcIndex)
	  {
		  if((npc.getX(npcIndex) + npc.getOffsetX(npcIndex) + npc.getSizeX(npcIndex) >= MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0)
	    	  && npc.getX(npcIndex) + npc.getOffsetX(npcIndex) <= MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0) + MainCanvas.player.getBodyWidth(0)
	    	  && npc.getY(npcIndex) + npc.getOffsetY(npcIndex) + npc.getSizeY(npcIndex) >= MainCanvas.player.getY(0) + MainCanvas.player.getBodyY(0)
	    	  && npc.getY(npcIndex) + npc.getOffsetY(npcIndex) <= MainCanvas.player.getY(0) + MainCanvas.player.getBodyY(0) + MainCanvas.player.getBodyHeight(0)) == true) {
	    	  return true;
	    	  }
	    return false;
	  }

	  /**
	   * Tests body box against body box, edges inclusive. playWithObject also passes
	   * MainCanvas.heroes here.
	   */
	  public static boolean isHeroInCreature(NpcBehavior npc, int npcIndex)
	  {
		  if((MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0) + MainCanvas.player.getBodyWidth(0) >= npc.getX(npcIndex) + npc.getBodyX(npcIndex)
	    	  && MainCanvas.player.getX(0) + MainCanvas.player.getBodyX(0) <= npc.getX(npcIndex) + npc.getBodyX(npcIndex) + npc.getBodyWidth(npcIndex)
	    	  && MainCanvas.player.getY(0) + MainCanvas.player.getBodyY(0) + MainCanvas.player.getBodyHeight(0) >= npc.getY(npcIndex) + npc.getBodyY(npcIndex)
	    	  && MainCanvas.player.getY(0) + MainCanvas.player.getBodyY(0) <= npc.getY(npcIndex) + npc.getBodyY(npcIndex) + npc.getBodyHeight(npcIndex)) == true) {
	    	  return true;
	    	  }
	    return false;
	  }

	  /**
	   * Returns true when the two y values are at most 5 apart in either order. For slot 0 the
	   * first value is the feet, y + bodyY + bodyHeight; for other slots it is positions[indexA].
	   * Example: feet 100 with getY2 103 passes, but 100 with 106 fails.
	   */
	  public static boolean isHitting(PlayScreen objA, int indexA, NpcBehavior objB, int indexB)
	  {
	    if (indexA == 0)
	    {
	      if (((objA.getY(indexA) + objA.getBodyY(indexA) + objA.getBodyHeight(indexA) - 5 <= objB.getY2(indexB)) && 
	        (objA.getY(indexA) + objA.getBodyY(indexA) + objA.getBodyHeight(indexA) >= objB.getY2(indexB))) || 
	        (objB.getY2(indexB) - 5 <= objA.getY(indexA) + objA.getBodyY(indexA) + objA.getBodyHeight(indexA)) && (objB.getY2(indexB) >= objA.getY(indexA) + objA.getBodyY(indexA) + objA.getBodyHeight(indexA)))
	      {
	        return true;
	      }
	    }
	    else if (((objA.positions[indexA] - 5 <= objB.getY2(indexB)) && (objA.positions[indexA] >= objB.getY2(indexB))) || 
	      (objB.getY2(indexB) - 5 <= objA.positions[indexA]) && (objB.getY2(indexB) >= objA.positions[indexA]))
	    {
	      return true;
	    }

	    return false;
	  }
	  
	  
	  /**
	   * Each color layer covers 50 hp of a 50-pixel bar at x 22, drawn on top of the one before.
	   * For hp 120 the first two layers are full and the third is 20 pixels wide. Above 150 the
	   * fourth layer draws hp - 150 pixels.
	   */
	  public static void drawHitBar(Graphics g)
	  {
	    g.setClip(0, 0, MainCanvas.map.getViewWidth(), MainCanvas.map.getViewHeight());
	    if (hitBar[0] == 0) {
	      hitBarFrames = 0;
	      return;
	    }

	    g.setColor(253, 63, 0);
	    if (hitBar[1] > 50)
	      g.fillRect(22, MainCanvas.screenHeight - 9, 50, 3);
	    else {
	      g.fillRect(22, MainCanvas.screenHeight - 9, hitBar[1], 3);
	    }

	    g.setColor(240, 218, 0);
	    if (hitBar[1] > 100)
	      g.fillRect(22, MainCanvas.screenHeight - 9, 50, 3);
	    else if ((hitBar[1] <= 100) && (hitBar[1] > 50)) {
	      g.fillRect(22, MainCanvas.screenHeight - 9, hitBar[1] - 50, 3);
	    }

	    g.setColor(162, 241, 0);
	    if (hitBar[1] > 150)
	      g.fillRect(22, MainCanvas.screenHeight - 9, 50, 3);
	    else if ((hitBar[1] <= 150) && (hitBar[1] > 100)) {
	      g.fillRect(22, MainCanvas.screenHeight - 9, hitBar[1] - 100, 3);
	    }

	    g.setColor(155, 74, 0);
	    if (hitBar[1] > 150) {
	      g.fillRect(22, MainCanvas.screenHeight - 9, hitBar[1] - 150, 3);
	    }

	    // Clips to one 19x11 cell and shifts the strip left by 19*(type - 1). Type 1 shows at x 4
	    // and type 3 at x -34.
	    g.setClip(4, MainCanvas.screenHeight - 16, 19, 11);
	    g.drawImage(MainCanvas.player.avatarImage, 4 - 19 * (hitBar[0] - 1), MainCanvas.screenHeight - 16, 0);
	    // When hp is at or below 0, two diagonals drawn in the last color cross out the avatar.
	    if (hitBar[1] <= 0) {
	      g.drawLine(4, MainCanvas.screenHeight - 16, 23, MainCanvas.screenHeight - 5);
	      g.drawLine(23, MainCanvas.screenHeight - 16, 4, MainCanvas.screenHeight - 5);
	    }

	    if ((lastHitBar[0] == hitBar[0]) && (lastHitBar[1] == hitBar[1])) {
	      ++hitBarFrames;
	    } else {
	      hitBarFrames = 0;
	      lastHitBar = hitBar; //设置为Npc的hp
	    }

	    if (hitBarFrames > 40)
	      hitBar[0] = 0;
	  }

	  /**
	   * Picks up the first occupied type 30 slot whose feet are within 5 pixels of the hero's feet
	   * and whose body overlaps the hero. It plays that slot's timer, then gives a bonus chosen by
	   * getUnit; units outside 0 to 5 give nothing. Returns true after one pickup, and false when
	   * nothing is found or an exception occurs. useAltPos is never read.
	   */
	  public static boolean playWithObject(boolean useAltPos)
	  {
	    try
	    {
	      for (int boxId = 0; boxId < MainCanvas.heroes.getCapacity(); ++boxId) {
	        if ((!(MainCanvas.heroes.isFree(boxId))) && (MainCanvas.heroes.getSpriteTypeId(boxId) == 30) && (MainCanvas.heroes.getY(boxId) + MainCanvas.heroes.getBodyY(boxId) + MainCanvas.heroes.getBodyHeight(boxId) >= MainCanvas.player.getY(0) + MainCanvas.player.getBodyY(0) + MainCanvas.player.getBodyHeight(0) - 5) && (MainCanvas.heroes.getY(boxId) + MainCanvas.heroes.getBodyY(boxId) + MainCanvas.heroes.getBodyHeight(boxId) <= MainCanvas.player.getY(0) + MainCanvas.player.getBodyY(0) + MainCanvas.player.getBodyHeight(0) + 5) && (isHeroInCreature(MainCanvas.heroes, boxId)))
	        {
	          MainCanvas.heroes.advanceTimer(boxId, true); // 播放界面boxType的动画
	          switch (MainCanvas.heroes.getUnit(boxId)) // hero  吃boxType加相应的属性
	          {
	          case 0 : 
	            MainCanvas.player.energyBar += 25;
	            break;
	          case 1 : 
	            MainCanvas.player.energyBar += 15;
	            break;
	          case 2 : 
	            MainCanvas.player.progress += 30;
	            break;
	          case 3 : 
	            MainCanvas.player.energyBar += 10;
	            break;
	          case 4 : 
	            ++MainCanvas.player.itemCount;
	            break;
	          case 5 : 
	            ++MainCanvas.player.bonus;
	          }

	          // Anything above 63 becomes 64, so energy ends at 64 at most.
	          if (MainCanvas.player.energyBar > 63) {
	            MainCanvas.player.energyBar = 64;
	          }

	          if (MainCanvas.player.progress > 318)
	            MainCanvas.player.progress = 318;
	          return true;
	        }
	      }
	      return false;
	    }
	    catch (Exception ex)
	    {
	      System.out.println("playWithObject:" + ex.toString());
	    }return false;
	  }

	  /**
	   * A selection sort, O(n²), putting objectOrder in ascending getY2 order. Free slots are
	   * never chosen as the smaller entry, but a free slot already at position i is still compared
	   * and can stay there.
	   */
	  public static void sortObjectsByY()
	  {
	    for (int i = 0; i < objectOrder.length; ++i)
	    {
	      short smallest = MainCanvas.heroes.getY2(objectOrder[i]);
	      int pos = i;
	      for (int j = i + 1; j < objectOrder.length; ++j) {
	        if ((MainCanvas.heroes.isFree(objectOrder[j])) || (smallest <= MainCanvas.heroes.getY2(objectOrder[j]))) continue;
	        smallest = MainCanvas.heroes.getY2(objectOrder[j]);
	        pos = j;
	      }

	      if (pos != i) {
	        short temp = objectOrder[i];
	        objectOrder[i] = objectOrder[pos];
	        objectOrder[pos] = temp;
	      }
	    }
	  }

	public static void drawPlaceholder(Graphics g, int x, int y, int type) {
	}


}
