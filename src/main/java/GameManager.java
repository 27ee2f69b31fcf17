/*
 * Runs the game's scene setup, info-panel text, MIDI music, saved data and a two-step purchase
 * flow, all through shared fields of one object. initialize must run first: it stores the canvas,
 * reads the purchase texts, creates progress and fills it from five record stores, and later
 * methods use canvas and progress. changeState records each event code in the static lastEvent,
 * and checkPurchase reads it while polling the result a ResolverTask thread leaves in its static
 * resultCode. playMusic creates the single Player that resumeMusic, pauseMusic and stopMusic then
 * drive. Each record store holds one record, with id 1, written by saveRecord and read back in the
 * same field order by loadRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameManager {

	// references
	private GameCanvas canvas;

	// For state handling
	public int sceneTicks;
	/**
	 * Index of the highlighted entry; changeState resets it to 0 and some event codes preset it,
	 * such as 1 for codes 20 and 21.
	 */
	public byte selectedItem;

	public PlayerState progress;

	/**
	 * Code passed to the latest changeState call, or -1 before any call; checkPurchase branches on
	 * it.
	 */
	public static byte lastEvent = -1;
	public static byte pendingScene;
	public static boolean sceneStarted;
	boolean keyPromptShown;

	/**
	 * Number of selectable entries for the current event code, set only by changeState.
	 */
	public byte itemCount;
	public int scrollOffset;

	public int textWidth;
	/**
	 * Wrapped text per page of the info panel, as infoLines[page][row]; loadInfoText builds it and
	 * clearInfoText drops it.
	 */
	public String[][] infoLines;
	public byte pageCount;
	public int panelX;
	public int panelY;
	private int wrapWidth;
	private int panelHeight;
	/**
	 * Rows that fit in the panel, computed as panelHeight divided by GameConfig.lineHeight.
	 */
	public byte maxRows;
	public int pageIndex;

	private byte musicId;
	public boolean musicOn;
	public boolean soundOn;
	public boolean visible;

	/**
	 * The one music player; null means none exists, and playMusic creates one only in that case.
	 */
	public Player player;
	private RecordStore recordStore;

	public boolean paid;
	public byte currentStage;
	private byte groupSize;
	private byte slotCount;
	/**
	 * Per-slot arrays sized by slotCount; initialize fills only index 0 of values, levels, names
	 * and codes.
	 */
	private byte[] slotValues;
	private byte[] slotLevels;
	private String[] slotNames;
	private String[] slotCodes;
	/**
	 * Per-slot counter; both branches of checkPurchase increment entry 0 and cancelPurchase sets
	 * it back to 0.
	 */
	private byte[] slotCounters;
	public boolean purchaseDone;

	private String productId;
	private String productName;
	private String altProductId;
	private String altProductName;
	private String tipHead;
	private String tipBody;

	/**
	 * Chooses which of the two products read from 1.txt startPurchase sends; checkPurchase
	 * switches it to the second after event 18 and back after event 29.
	 */
	public static boolean useFirstProduct = true;

	public void initialize(GameCanvas canvas) {
		this.canvas = canvas;
		slotCount = 2;
		// With slotCount 2 each array has two entries; entry 1 keeps Java's defaults of 0 or null.
		slotValues = new byte[slotCount];
		slotLevels = new byte[slotCount];
		slotNames = new String[slotCount];
		currentStage = 0;
		groupSize = 2;
		slotValues[0] = 10;
        // Level is value divided by groupSize with integer division: 10 / 2 gives 5.
        slotLevels[0] = (byte)((int) slotValues[0] / groupSize);
		slotNames[0] = "\u8d2d\u4e70\u5173\u5361";
		slotCodes = new String[slotCount];
		slotCodes[0] = "17";
		slotCounters = new byte[slotCount];

		for (int i = 0; i < slotCounters.length; i++) {
			slotCounters[i] = 0;
		}
		loadTexts();

		// progress must exist before any loadRecord call, because records 1, 2, 4 and 5 write into
		// it.
		progress = new PlayerState();
		// Loads the paid flag (3) before common progress (1) and score lists (2), then the map
		// dialogue seen (4) and the instant-help option (5).
		loadRecord((byte) 3);
		loadRecord((byte) 1);
		loadRecord((byte) 2);
		loadRecord((byte) 4);
		loadRecord((byte) 5);
	}

	/**
	 * Resets event fields, then maps the event code to itemCount and selectedItem; the code is kept in
	 * lastEvent for checkPurchase. Unlisted codes only reset.
	 */
	public void changeState(byte scene) {
		// These four fields are cleared for every code, so a code with no case, such as 5, leaves
		// an empty list with nothing selected.
		pendingScene = -1;
		itemCount = 0;
		selectedItem = 0;
		sceneTicks = 0;

		switch (scene) {
			case 1:
				keyPromptShown = false;
				break;
			case 2:
				itemCount = 6;
				// Clearing the canvas menu lock and its timer lets input reach the new menu at
				// once.
				canvas.menuLocked = false;
				canvas.lockTimer = 0;
				break;
			case 3:
				itemCount = 2;

				canvas.menuLocked = false;
				canvas.lockTimer = 0;
				break;
			case 4:
				itemCount = 2;
				canvas.menuLocked = false;
				canvas.lockTimer = 0;
				break;
			case 8:
				int count = 0;
				// Chooses the map sub-state: stage 8 or more, or the map dialogue already seen,
				// gives 3; otherwise a nonzero stage gives 2 and stage 0 gives 0.
				if (progress.getStage() >= 8 || progress.isMapDialogueSeen()) {
					canvas.setSubState((byte) 3);
				} else {
					if (progress.getStage() != 0) {
						canvas.setSubState((byte) 2);
					} else {
						canvas.setSubState((byte) 0);
					}
				}

				// Adjusts cleared flags for certain stages: stage 2 clears entry 0, stage 6 clears
				// entry 6, and stage 8 marks every entry cleared.
				switch (progress.getStage()) {
					case 2:
						progress.cleared[0] = false;
						break;
					case 6:
						progress.cleared[6] = false;
						break;
					case 8:
						for (int j = 0; j < progress.cleared.length; j++) {
							progress.cleared[j] = true;
						}
						break;
				}

				boolean[] unlocked = progress.getUnlocked();
				for (int i = 0; i < unlocked.length; i++) {
					if (unlocked[i] == true) {
						count++;
					}
				}
				// itemCount becomes the number of set stage flags, e.g. flags {true,false,true}
				// give 2.
				itemCount = (byte) (count);
				// Selection starts on the stage that progress reports as next on the map.
				selectedItem = progress.getNextMapStage();

				GameConfig.debugLog.print("Set state worldMap.");
				break;
				
			case 10:
				itemCount = 5;
				break;
			case 11:
				itemCount = 2;
				selectedItem = 0;
				break;
			case 12:
				scrollOffset = 0;
				break;
			case 20:
				itemCount = 2;
				selectedItem = 1;
				canvas.menuLocked = false;
				canvas.lockTimer = 0;
				break;
			case 21:
				selectedItem = 1;
				itemCount = 2;
				canvas.menuLocked = false;
				canvas.lockTimer = 0;
				break;
			case 24:
				selectedItem = 0;
				itemCount = 3;
				canvas.menuLocked = false;
				canvas.lockTimer = 0;
				break;
		    case 27:
		    	canvas.introStage = 0;
		    	break;	
			default:
				break;
		}

		// Stored only after the switch, so while a case runs lastEvent still holds the previous
		// code.
		lastEvent = scene;
		sceneStarted = false;
	}

	public void loadInfoText(byte textId) {
		// Every text starts on page 0, scrolled to the top.
		pageIndex = 0;
		this.scrollOffset = 0;

		switch (textId) {
			case 8:
				// Each case sets panel position, wrap width and height, so maxRows follows from
				// the height: with a line height of 20, a height of 200 gives 10 rows.
				panelX = 35;
				panelY = 45;
				wrapWidth = 172;
				panelHeight = 200;
				pageCount = 0;

				String tipsText = GameUtil.readResourceText("info_loading.bmt");

				// 每行一条提示, 行数即条目数
				for (int n = 0; n < tipsText.length(); n++) {
					if (tipsText.charAt(n) == '\n') {
						// One tip per line, so pageCount equals the number of newline characters:
						// a text with three newlines yields tips [0], [1] and [2].
						pageCount++;
					}
				}

				String[] tips = new String[pageCount];
				for (int i = 0; i < tips.length; i++) {
					// Tip i is the text after the marker "[" + i + "]" up to the next newline.
					tips[i] = GameUtil.substringBetween(tipsText, "[" + i + "]", "\n", 0);
				}
				int tipIndex = GameUtil.randomInt(pageCount);

                maxRows = (byte) (panelHeight / GameConfig.lineHeight);
				this.infoLines = new String[pageCount][];
				// Only page 0 is filled: it holds the wrapped text of the one tip picked by
				// GameUtil.randomInt(pageCount).
				infoLines[0] = GameUtil.wrapText(tips[tipIndex], GameConfig.font, wrapWidth);
				 
				break;
			case 2:
				panelX = 42;
				panelY = 87;
				wrapWidth = 145;
				panelHeight = 170;
				pageCount = 1;

				maxRows = (byte) (panelHeight / GameConfig.lineHeight);

				this.infoLines = new String[pageCount][];
				infoLines[0] = GameUtil.wrapText(GameUtil.readResourceText("info_about.bmt"), GameConfig.font, wrapWidth);	
				break;
			case 1:
				panelX = 32;
				panelY = 117;
				wrapWidth = 145;
				panelHeight = 140;
				pageCount = 3;

				maxRows = (byte) (panelHeight / GameConfig.lineHeight);

				String helpText = GameUtil.readResourceText("info_help.bmt");
				this.infoLines = new String[pageCount][];
				// The help text splits into three pages, taken after the markers [Explain],
				// [Control] and [Tips], each ending at the next "!!".
				infoLines[0] = GameUtil.wrapText(GameUtil.substringBetween(helpText, "[Explain]", "!!", 0), GameConfig.font, wrapWidth);
				infoLines[1] = GameUtil.wrapText(GameUtil.substringBetween(helpText, "[Control]", "!!", 0), GameConfig.font, wrapWidth);
				infoLines[2] = GameUtil.wrapText(GameUtil.substringBetween(helpText, "[Tips]", "!!", 0), GameConfig.font, wrapWidth);
				break;
			case 9:
				panelX = 25;			
				panelY = 35;
				wrapWidth = 190;
				panelHeight = 245;
				pageCount = 1;

				maxRows = (byte) (panelHeight / GameConfig.lineHeight);
				this.infoLines = new String[pageCount][];
				// Code 9 shows tipHead and code 4 shows tipBody, both read from 2Tip.txt by
				// loadTexts.
				infoLines[0] = GameUtil.wrapText(tipHead, GameConfig.font, wrapWidth);
				break;
			case 4:
				panelX = 25;
				panelY = 35;
				wrapWidth = 190;
				panelHeight = 245;
				pageCount = 1;

				maxRows = (byte) (panelHeight / GameConfig.lineHeight);
				this.infoLines = new String[pageCount][];
				infoLines[0] = GameUtil.wrapText(tipBody, GameConfig.font, wrapWidth);
				break;
		}

		// textWidth becomes the pixel width of the widest row on page 0 only, measured with
		// GameConfig.font.
		this.textWidth = 0;
		for (int i = 0; i < infoLines[0].length; i++) {
			if (GameConfig.font.stringWidth(infoLines[0][i]) > textWidth) {
				textWidth = GameConfig.font.stringWidth(infoLines[0][i]);
			}
		}
	}

	public void clearInfoText() {
		panelX = 0;
		panelY = 0;
		wrapWidth = 0;
		panelHeight = 0;
		pageCount = 0;
		pageIndex = 0;
		maxRows = 0;

		// Each row reference is cleared before the array is dropped; loadInfoText must run again
		// before the panel is drawn.
		if (this.infoLines != null) {
			for (int i = 0; i < infoLines.length; i++) {
				if (infoLines[i] != null) {
					for (int j = 0; j < infoLines[i].length; j++) {
						infoLines[i][j] = null;
					}
				}
			}
			infoLines = null;
		}
	}

	public void playMusic(byte unused, byte songID) {
		// musicId is updated even when a player already exists and the method returns without
		// loading the new song.
		musicId = songID;
		try { 
			String path = null;
			if (player != null) {
				return;
			}
			switch (musicId) {
				case 1:
					path = "/music_title.mid";
					break;
				case 2:
					path = "/music_end.mid";
					break;
				case 3:
					path = "/music_worldmap.mid";
					break;
				case 4:
					path = "/music_ingame.mid";
					break;
				case 5:
					path = "/logo/logo.mid";
					break;
			}
			// Codes 1 to 5 map to MIDI resources; the player is prefetched but not started, and
			// resumeMusic starts it.
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.prefetch();
			player.setLoopCount(-1);
			// A loop count of -1 repeats forever, so every song loops except code 5, which plays
			// once.
			if (musicId == 5) {
				player.setLoopCount(1);
			} else {
				player.setLoopCount(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resumeMusic(byte unused) {
		try {
			// Start and stop act only when musicOn is set, so with music off the player keeps its
			// current state.
			if (musicOn  && player != null) {
				player.start();
			}
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

	public void pauseMusic(byte unused) {
		try {
			if (musicOn  && player != null) {
				player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopMusic(byte unused) {
		if (player != null) {
			// Closing and nulling the player lets the next playMusic call build a new one.
			player.close();
			player = null;
		}
		musicId = 0;
	}

	private static RecordStore openRecordStore(String name) {
		RecordStore rs = null;
		// Names longer than 32 characters return null without touching storage, and so does any
		// exception; every caller checks for null.
		if (name.length() > 32)
			return null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			// A fresh store gets a one-byte record 0xFF, so record 1 always exists for setRecord
			// and getRecord and reads back as byte -1.
			if (rs.getNumRecords() == 0) {
				byte data[] = {(byte) 0xFF};
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			return null;
		}
		return rs;
	}

	public void saveRecord(byte recordId) {
		switch (recordId) {
			case 1:
				GameConfig.debugLog.print("Saving RMS : COMMON");
				recordStore = openRecordStore("dataCommon");
				if (recordStore != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(stream);
					try {
						// Layout of dataCommon: saved flag, score, challenge score, stage byte,
						// one boolean per cleared entry, one byte per loadout entry, then four
						// ints. With 8 cleared flags and 3 loadout entries this is 1+4+4+1+8+3+16
						// = 37 bytes.
						dos.writeBoolean(progress.isSaved());
						GameConfig.debugLog.print("isSaved : " + progress.isSaved());
						dos.writeInt(progress.getScore());
						dos.writeInt(progress.getChallengeScore());
						dos.writeByte(progress.getStage());
						GameConfig.debugLog.print("Pace : " + progress.getStage());

						for (int i = 0; i < progress.cleared.length; i++) {
							dos.writeBoolean(progress.cleared[i]);
						}
						for (int i = 0; i < progress.getLoadout().length; i++) {
							// Loadout values are written plus one, so -1 is stored as 0;
							// loadRecord subtracts the one again.
							dos.writeByte(progress.getLoadout()[i] + 1);
						}
						dos.writeInt(progress.getEnemyBaseHealth());
						dos.writeInt(progress.getStartGold());
						dos.writeInt(progress.getKillGold());
						dos.writeInt(progress.getEnemyHealthGrowth());

						dos.close();

						byte[] bytes = stream.toByteArray();
						// Overwrites record 1, replacing the 0xFF placeholder or the previous
						// save.
						recordStore.setRecord(1, bytes, 0, bytes.length);
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						return;
					}
				}
				break;
			case 2:
				GameConfig.debugLog.print("Saving RMS : LIST");
				recordStore = GameManager.openRecordStore("dataList");
				if (recordStore != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(stream);
					try {
						for (int i = 0; i < progress.scores.length; i++) {
							dos.writeInt(progress.scores[i]);
						}
						for (int i = 0; i < progress.challengeScores.length; i++) {
							dos.writeInt(progress.challengeScores[i]);
						}
						// A constant true that loadRecord reads and discards, keeping the two
						// layouts the same length.
						dos.writeBoolean(true);
						dos.writeBoolean(progress.isCampaignCleared());
						dos.close();

						byte[] bytes = stream.toByteArray();
						recordStore.setRecord(1, bytes, 0, bytes.length);
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						return;
					}
				}
				break;
			case 3:
				GameConfig.debugLog.print("Saving RMS : PAY");
				recordStore = GameManager.openRecordStore("dataPay");
				if (recordStore != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(stream);
					try {					
						dos.writeBoolean(this.paid);
						dos.close();

						byte[] bytes = stream.toByteArray();
						recordStore.setRecord(1, bytes, 0, bytes.length);
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						return;
					}
				}
				break;
			case 4:
				GameConfig.debugLog.print("Saving RMS : DIALOGUE");
				recordStore = GameManager.openRecordStore("dataDialogue");
				if (recordStore != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(stream);
					try {
						dos.writeBoolean(progress.isMapDialogueSeen());
						dos.close();

						byte[] bytes = stream.toByteArray();
						recordStore.setRecord(1, bytes, 0, bytes.length);
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						return;
					}
				}
				break;
			case 5:
				GameConfig.debugLog.print("Saving RMS : OPTIONS");
				recordStore = openRecordStore("dataOptions");
				if (recordStore != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(stream);
					try {
						// Each of the three single-value stores (pay, dialogue, options) holds one
						// boolean, whose first byte is 0 or 1 and so never equals the -1
						// placeholder.
						dos.writeBoolean(progress.isInstantHelpOff());
						dos.close();

						byte[] bytes = stream.toByteArray();
						recordStore.setRecord(1, bytes, 0, bytes.length);
						recordStore.closeRecordStore();
					} catch (Exception ex) {
					}
				}
				break;
		}
	}

	public void loadRecord(byte recordId) {
		switch (recordId) {
			case 1:
				GameConfig.debugLog.print("Loading RMS : COMMON");
				recordStore = openRecordStore("dataCommon");
				GameConfig.debugLog.print("isRs == null : " + (recordStore == null));
				if (recordStore != null) {
					try {
						byte[] bytes = recordStore.getRecord(1);

						// -1 is the placeholder written by openRecordStore; returning here leaves
						// defaults.
						if (bytes[0] == -1) {
							recordStore.closeRecordStore();
							return;
						}
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

						// Fields are applied to progress as they are read, so a record shorter
						// than this layout throws EOFException partway, and the fields read before
						// it keep their new values.
						progress.setSaved(dis.readBoolean());
						GameConfig.debugLog.print("isSaved : " + progress.isSaved());
						progress.setScore(dis.readInt());
						progress.setChallengeScore(dis.readInt());
						progress.setStage(dis.readByte());
						GameConfig.debugLog.print("Pace : " + progress.getStage());

						for (int i = 0; i < progress.cleared.length; i++) {
							progress.cleared[i] = dis.readBoolean();
						}
						// The loadout is built in a separate array and passed to setLoadout only
						// after every other field has been read.
						byte[] loadout = new byte[progress.getLoadout().length];
						for (int i = 0; i < progress.getLoadout().length; i++) {
							loadout[i] = (byte) (dis.readByte() - 1);
						}
						progress.setEnemyBaseHealth(dis.readInt());
						progress.setStartGold(dis.readInt());
						progress.setKillGold(dis.readInt());
						progress.setEnemyHealthGrowth(dis.readInt());
						progress.setLoadout(loadout);

						dis.close();
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						ex.printStackTrace();
						GameConfig.debugLog.print("Exception in loadData");
					}
				}
				break;
			case 2:
				GameConfig.debugLog.print("Loading RMS : LIST");
				recordStore = openRecordStore("dataList");
				if (recordStore != null) {
					try {
						byte[] bytes = recordStore.getRecord(1);
						if (bytes[0] == -1) {
							recordStore.closeRecordStore();
							return;
						}
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

						for (int i = 0; i < progress.scores.length; i++) {
							progress.scores [i] = dis.readInt();
						}
						// Reads challengeScores using scores.length; both arrays must have the same length
						// to stay in step with saveRecord.
						for (int i = 0; i < progress.scores.length; i++) {
							progress.challengeScores[i] = dis.readInt();
						}
						// 跳过固定写入的 true 标记
						dis.readBoolean();
						progress.setCampaignCleared(dis.readBoolean());
						dis.close();
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 3:
				// The paid flag goes straight into this object rather than progress, and
				// initialize loads it before the other records.
				GameConfig.debugLog.print("Loading RMS : PAY");
				recordStore = openRecordStore("dataPay");
				if (recordStore != null) {
					try {				
						byte[] bytes = recordStore.getRecord(1);
						if (bytes[0] == -1) {
							recordStore.closeRecordStore();
							return;
						}
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
						this.paid = dis.readBoolean();
						dis.close();
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;			
			case 4:
				GameConfig.debugLog.print("Loading RMS : DIALOGUE");
				recordStore = openRecordStore("dataDialogue");
				if (recordStore != null) {
					try {
						byte[] bytes = recordStore.getRecord(1);
						if (bytes[0] == -1) {
							recordStore.closeRecordStore();
							return;
						}
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
						progress.setMapDialogueSeen(dis.readBoolean());
						dis.close();
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 5:
				GameConfig.debugLog.print("Loading RMS : OPTIONS");
				recordStore = openRecordStore("dataOptions");
				if (recordStore != null) {
					try {
						byte[] bytes = recordStore.getRecord(1);
						if (bytes[0] == -1) {
							recordStore.closeRecordStore();
							return;
						}
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
						progress.setInstantHelpOff(dis.readBoolean());
						dis.close();
						recordStore.closeRecordStore();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// //////////////////// FILE LOADING
	// /////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 以 UTF-8 读取指定资源文件的全部文本, 读取失败时返回空串.
	 */
	private String readResource(String resName) {
	    int count = 0;		//本次读取的字节数
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String allText = "";
		InputStream is = null;
		// Reads in 255-byte chunks until read returns 0 or -1: a 600-byte file arrives as 255, 255
		// and 90 bytes.
		byte[] data = new byte[255];	//缓存

		is = getClass().getResourceAsStream(resName);
		try {
			if (is != null) {
				while ((count = is.read(data, 0, data.length)) > 0) {
					bos.write(data, 0, count);
				} 
				// The whole file is decoded at once, so a multi-byte character split across chunks
				// still decodes correctly.
				data = bos.toByteArray();
				is.close();
				allText = new String(data, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return allText;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// //////////////////// PURCHASING ROUTINES
	// /////////////////////////////////////////////////////////////////////////////////////
	private void loadTexts() {
		try {
			String txt2 = readResource("2Tip.txt");
			String text1 = readResource("1.txt");
			// 1.txt 的两行格式均为 "名称|代码"
			String[] strProduct = new String[2];
			// Splits at the first newline; substring(0, i - 1) also leaves out the character just
			// before the newline, and trim then strips surrounding whitespace from both lines.
			for (int i = 0; i < text1.length(); i++) {
				if (text1.charAt(i) == '\n') {
					strProduct[0] = text1.substring(0, i - 1);
					strProduct[1] = text1.substring(i + 1);
					break;
				}
			}
			strProduct[0] = strProduct[0].trim();
			strProduct[1] = strProduct[1].trim();

			// The loop does not stop at the first '|', so the last one decides: "A|B|C" gives name
			// "A|B" and id "C".
			for (int i = 0; i < strProduct[0].length(); i++) {
				if (strProduct[0].charAt(i) == '|') {
					productName = strProduct[0].substring(0, i);
					productId = strProduct[0].substring(i + 1);
				}
			}
			for (int i = 0; i < strProduct[1].length(); i++) {
				if (strProduct[1].charAt(i) == '|') {
					altProductName = strProduct[1].substring(0, i);
					altProductId = strProduct[1].substring(i + 1);
				}
			}

			// The last newline decides as well, so tipHead is everything before it and tipBody
			// everything after it.
			for (int i = 0; i < txt2.length(); i++) {
				if (txt2.charAt(i) == '\n') {
					tipHead = txt2.substring(0, i);
				    tipBody = txt2.substring(i + 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startPurchase() {
		// Product id and name are handed to ResolverTask through static fields, which must be set
		// before the thread starts.
		if (useFirstProduct == true) {
			ResolverTask.sourceName = productId;
			ResolverTask.targetName = productName;
		} else {
			ResolverTask.sourceName = altProductId;
			ResolverTask.targetName = altProductName;
		}
		// The task runs on its own thread; checkPurchase picks up its result later through
		// ResolverTask.resultCode.
		new Thread(new ResolverTask()).start();
	}

	public void checkPurchase() {
		// Acts only while resultCode is 1 and purchaseDone is false, on event 18 or 29. Event 18
		// moves to scene 29, resets resultCode and selects the second product. Event 29 then sets
		// paid and purchaseDone and saves.
		switch (lastEvent) {
			case 18:
				if (purchaseDone || ResolverTask.resultCode != 1)
					break;

				canvas.changeScene((byte) 29);

				ResolverTask.resultCode = 0;
				slotCounters[0]++;

				// The pay record is saved before the common progress record in both branches.
				saveRecord((byte) 3);
				saveRecord((byte) 1);

				useFirstProduct = false;
				break;
		case 29:
				if (purchaseDone || ResolverTask.resultCode != 1)
					break;

				slotCounters[0]++;
				paid = true;
				saveRecord((byte) 3);
				saveRecord((byte) 1);
				purchaseDone = true;
				useFirstProduct = true;
				saveRecord((byte) 3);

				break;
		}
	}

	public void cancelPurchase() {
		// Returns to scene 3 and resets slot counter 0.
		canvas.requestScene((byte) 3); 
		slotCounters[0] = 0;
	}

	public void openShop() {
		canvas.requestScene((byte) 2);
	}

	public static void openLink(String url) {
		try {
			((MIDlet) GameApp.instance).platformRequest(url);
			GameApp.instance.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
