/*
 * Drives an online score and account menu on top of a host screen: public entry points set a mode,
 * buildScreen lays out numbered screens, and handleEvent routes build requests, commands and
 * responses back into the same class. Each network action sets pendingRequest, shows the waiting
 * screen 103 and calls the ScoreClient; the client's callbacks post 145, 146 or 147 to the canvas,
 * and handleNetworkResult reads pendingRequest to decide what comes next. Player slots live in
 * three parallel arrays saved to the "rollit_gm" record, and each slot's game progress is swapped
 * in and out under one of two save keys. A small stack of screens lets pushAndNavigate and
 * popScreen step back until the menu returns to the screen it was opened from.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class MenuController {
	/**
	 * Server connection; the constructor sets its owner to this controller, so the notify methods
	 * below receive its results.
	 */
	private ScoreClient client;
	private RollScreen host;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set by enterScreen: 0 from handleBack, 1 from showMainMenu, 6 from submitScore, 7 from
	 * showLeaderboard; -1 until one of them runs.
	 */
	private int mode = -1;
	/**
	 * Which request is in flight (2 login, 4 top scores, 5 player rank, 6 score post, 8
	 * neighbours); it picks both the response branch and what retryLastRequest repeats.
	 */
	private int pendingRequest = -1;
	private int leaderboardId;
	private int retryDelay;
	/**
	 * True when menu option 121 was chosen, which makes login create an account rather than check
	 * one.
	 */
	private boolean isPrimary;
	/**
	 * Cleared the first time a score is submitted from the local slot while it is the only slot,
	 * so the welcome screen 109 appears at most once per saved state.
	 */
	private boolean firstRun = true;
	/**
	 * Score handed to submitScore; it is compared against, and then stored as, the selected slot's
	 * posted score.
	 */
	private int minScore = 0;
	/**
	 * String id shown as the text of the waiting screen 103.
	 */
	private int selectedOption = 0;
	private String message = "";
	/**
	 * What OK on message screen 104 does: -1 pops the stack, -2 leaves the menu, any other value
	 * is a screen id to open.
	 */
	private int messageAction = 0;
	/**
	 * When true, the message screen gets a title of its own and a slot picker above the text.
	 */
	private boolean messageFlag = false;
	private int iconLeft;
	private int iconMid;
	private int iconRight;
	/**
	 * Indexed by host.language to give the value showOfflineError passes to the client.
	 */
	private int[] optionIds = new int[] {2, 9, 10, 11};
	/**
	 * Two entries only, so slotCount never exceeds 2; the menu removes slot 0 before adding a new
	 * one when two exist.
	 */
	private String[] playerNames = new String[2];
	/**
	 * Holds the password typed at login (addSlot receives it), later replayed by checkLogin for
	 * that slot.
	 */
	private String[] playerTags = new String[2];
	private int[] playerScores = new int[2];
	private int slotCount;
	public int selectedSlot;		// Active player slot
	private int lastSlot;			// Index of the local slot, always the last one
	/**
	 * Slot key choice: the last (local) slot always uses the second key, every other slot the
	 * first.
	 */
	private String[] saveKeys = new String[] {"rollit_sav1", "rollit_sav2"};
	/**
	 * Set when no menu record existed at load; handleBack then shows the menu before returning,
	 * and leaving from mode 0 clears it.
	 */
	private boolean noSave;
	/**
	 * Set after the first successful create or login respectively; while false, showLoginPrompt
	 * shows a one-off notice first.
	 */
	private boolean scoreSubmitted;
	private boolean rankImproved;

	public int previousScreen;		// Screen to return to when the menu closes
	public int previousParam;		// Param of that screen

	private String playerName = "";
	private String playerPassword = "";
	/**
	 * Null until the server's record list is fetched; every request first fetches it while null,
	 * and the waiting screen draws its hint from it.
	 */
	public String[] neighborNames = null;
	/**
	 * Text shown after a login completes, chosen from the login response before the neighbour
	 * fetch runs.
	 */
	private String statusText = "";

	private int rankColumnWidth;
	private int scoreColumnWidth;
	private int[] rowHeights;
	/**
	 * Up to ten screens and focus values; pushAndNavigate does not check the depth, so nesting
	 * must stay below ten.
	 */
	private int[] stackScreens = new int[10];
	private int[] stackParams = new int[10];
	private int stackDepth = 0;

	public MenuController(RollScreen scr) {
		this.host = scr;
		screenWidth = RollCanvas.screenWidth;
		screenHeight = RollCanvas.screenHeight;
		// Missing or non-numeric id properties make Integer.parseInt throw, so construction fails
		// without them.
		String url = RollIt.app.getAppProperty("Gamarama-URL");
		int gameId = Integer.parseInt(RollIt.app.getAppProperty("Gamarama-GameID"));
		leaderboardId = Integer.parseInt(RollIt.app.getAppProperty("Gamarama-Leaderboard"));
		this.client = new ScoreClient(url, 3, gameId);
		this.client.owner = this;
		// Three decorations from the same layout call, differing only in the second argument;
		// createRow passes them to every text box.
		iconRight = host.layoutOf(52, 2, 1, 0, 3, 90, 3);
		iconMid = host.layoutOf(52, 1, 1, 0, 3, 90, 3);
		iconLeft = host.layoutOf(52, 0, 1, 0, 3, 90, 3);
		// Must run after host is set, since loading slot progress goes through host.owner.
		loadState();
	}

	/**
	 * Restores slots and flags in the exact order saveState writes them; with no record it builds
	 * a single local slot named by string 124.
	 */
	private void loadState() {
		byte[] data;
		// First run: addSlot makes slot 0 both selected and last, so it saves current progress,
		// resets it and saves again under the second key.
		if ((data = RollCanvas.readRecord("rollit_gm")) == null) {
			rankImproved = false;
			scoreSubmitted = false;
			noSave = true;
			slotCount = 0;
			addSlot(getString(124), "");
		} else {
			noSave = false;
			// Any read error is swallowed, leaving the fields read so far in place and the rest at
			// their previous values.
			try {
				ByteArrayInputStream buffer = new ByteArrayInputStream(data);
				DataInputStream raw = new DataInputStream(buffer);
				slotCount = raw.readByte();
				selectedSlot = raw.readByte();
				lastSlot = raw.readByte();
				for (int i = 0; i < slotCount; i++) {
					playerNames[i] = raw.readUTF();
					playerTags[i] = raw.readUTF();
					playerScores[i] = raw.readInt();
				}
				scoreSubmitted = raw.readBoolean();
				rankImproved = raw.readBoolean();
				firstRun = raw.readBoolean();
				raw.close();
			} catch (Exception ex) {
			}
		}
		// Loads the selected slot's progress into the game, whichever branch ran.
		getGameContext().loadRecord(getSaveKey(selectedSlot));
	}

	/**
	 * Layout: three bytes (slot count, selected slot, last slot), then name, tag and score per
	 * slot, then three booleans; write errors are ignored.
	 */
	private void saveState() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream raw = new DataOutputStream(buffer);
			raw.writeByte(slotCount);
			raw.writeByte(selectedSlot);
			raw.writeByte(lastSlot);
			for (int i = 0; i < slotCount; i++) {
				raw.writeUTF(playerNames[i]);
				raw.writeUTF(playerTags[i]);
				raw.writeInt(playerScores[i]);
			}
			raw.writeBoolean(scoreSubmitted);
			raw.writeBoolean(rankImproved);
			raw.writeBoolean(firstRun);
			RollCanvas.writeRecord("rollit_gm", buffer.toByteArray());
			raw.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes a slot by shifting later entries down and then selects the last remaining slot.
	 */
	private void removeSlot(int index) {
		// Loading the last slot's progress before the shift keeps the game showing progress for
		// the slot that will be selected.
		if (selectedSlot == index)
			getGameContext().loadRecord(getSaveKey(lastSlot));
		for (int i = index; i < slotCount - 1; i++) {
			playerNames[i] = playerNames[i + 1];
			playerTags[i] = playerTags[i + 1];
			playerScores[i] = playerScores[i + 1];
		}
		slotCount--;
		// The last slot remains the local one; it moves from index 1 to 0 but still maps to the
		// second save key.
		lastSlot = slotCount - 1;
		selectedSlot = lastSlot;
		saveState();
	}

	/**
	 * Inserts a slot at index 0, shifting others up, and selects it; requires slotCount below 2 or
	 * the arrays overflow.
	 */
	private void addSlot(String name, String tag) {
		for (int i = slotCount; i > 0; i--) {
			playerNames[i] = playerNames[i - 1];
			playerTags[i] = playerTags[i - 1];
			playerScores[i] = playerScores[i - 1];
		}
		playerNames[0] = name;
		playerTags[0] = tag;
		playerScores[0] = -1;
		slotCount++;
		lastSlot = slotCount - 1;
		selectedSlot = 0;
		// With a local slot already at index 0: it moves to 1, current progress is saved under the
		// first key for the new slot, progress is reset and saved under the second key for the
		// local slot, then the first key is reloaded, so the new account keeps the progress and
		// the local slot starts empty.
		getGameContext().saveRecord(getSaveKey(selectedSlot));
		getGameContext().resetProgress(true);
		getGameContext().saveRecord(getSaveKey(lastSlot));
		getGameContext().loadRecord(getSaveKey(selectedSlot));
		saveState();
	}

	/**
	 * 19 bytes: byte 0 is the low 8 bits of totalScore, then six level scores of three big-endian
	 * bytes each.
	 */
	private byte[] encodeScores() {
		byte[] result = new byte[19];
		result[0] = (byte)getGameContext().totalScore;
		for (int i = 0; i < 6; i++) {
			int score = getGameContext().levelScores[i];
			// Only the low 24 bits survive; for example 70000 (0x011170) becomes 0x01, 0x11, 0x70.
			result[1 + 3 * i] = (byte)((score & 0x00FF0000) >> 16);
			result[1 + 3 * i + 1] = (byte)((score & 0x0000FF00) >> 8);
			result[1 + 3 * i + 2] = (byte)(score & 0x000000FF);
		}
		return result;
	}

	/**
	 * Merges server data into local progress by keeping the larger of each local and remote value,
	 * so a download never lowers a score.
	 */
	private void decodeScores(byte[] data) {
		if (data != null) {
			new StringBuffer().append("Get: Open Pyramids ").append(data[0]).toString();
			getGameContext().totalScore = Math.max(getGameContext().totalScore, data[0]);
			
			new StringBuffer().append("Save: Open Pyramids ").append(getGameContext().totalScore).toString();
			for (int i = 0; i < 6; i++) {
				// Each byte is masked with 0xFF before shifting so signed bytes do not spread sign
				// bits; 0x01, 0x11, 0x70 gives back 70000.
				int score = ((data[1 + 3 * i] & 0xFF) << 16) | ((data[1 + 3 * i + 1] & 0xFF) << 8) | (data[1 + 3 * i + 2] & 0xFF);
				new StringBuffer().append("Get Score: N ").append(i).append(" Score ").append(score).toString();
				getGameContext().levelScores[i] = Math.max(getGameContext().levelScores[i], score);
				new StringBuffer().append("Save: Score ").append(getGameContext().levelScores[i]).toString();
			} 
		} else {
			// With no data only negative values change, being raised to 0.
			getGameContext().totalScore = Math.max(getGameContext().totalScore, 0);
			for (int i = 0; i < 6; i++)
				getGameContext().levelScores[i] = Math.max(getGameContext().levelScores[i], 0);
		}
	}

	/**
	 * Maps a slot index to a save key; only the last slot differs, so indices 0 and 1 share a key
	 * whenever index 1 is not last.
	 */
	public final String getSaveKey(int index) {
		return saveKeys[isCurrentSlot(index) ? 1 : 0];
	}

	/**
	 * The local slot always shows string 124 instead of its stored name.
	 */
	private String getSlotName(int index) {
		if (isCurrentSlot(index))
			return getString(124);
		else
			return playerNames[index];
	}

	private String getSlotTag(int index) {
		return playerTags[index];
	}

	private int getSlotScore(int index) {
		return playerScores[index];
	}

	private void setSlotScore(int index, int value) {
		playerScores[index] = value;
	}

	private boolean isCurrentSlot(int index) {
		if (index == lastSlot)
			return true;
		else
			return false;
	}

	/**
	 * Saves the outgoing slot's progress before loading the new one, so switching never loses
	 * play; selecting the current slot does nothing.
	 */
	private void selectSlot(int index) {
		if (selectedSlot != index) {
			getGameContext().saveRecord(getSaveKey(selectedSlot));
			getGameContext().loadRecord(getSaveKey(index));
			selectedSlot = index;
			saveState();
		}
	}

	/**
	 * Remembers the host screen and focus to restore on exit, and clears the screen stack for a
	 * fresh session.
	 */
	private void enterScreen(int state) {
		previousScreen = host.screenMode;
		previousParam = host.pendingSlot;
		mode = state;
		resetStack();
		host.setSubMode(1, -1);
	}

	/**
	 * Mode 0 leaves the host where it is and clears noSave; mode 6 also stays put; other modes
	 * restore the saved screen and focus.
	 */
	private void returnToPrevious() {
		host.setSubMode(0, mode);
		switch (mode) {
			case 0:
				noSave = false;
				break;
			case 6:
				break;
			default:
				host.setScreen(previousScreen);
				host.setFocus(previousParam);
				break;
		}
	}

	/**
	 * Without a saved menu record the slot menu is shown first; otherwise control returns at once.
	 */
	public final void handleBack() {
		enterScreen(0);
		if (noSave) {
			navigate(101);
		} else
			returnToPrevious();
	}

	public final void showMainMenu() {
		enterScreen(1);
		navigate(101);
	}

	public final void showLeaderboard() {
		enterScreen(7);
		navigate(106);
	}

	/**
	 * Only account slots post scores; on the local slot the welcome screen appears once when it is
	 * the sole slot, else the menu closes.
	 */
	public final void submitScore(int score) {
		minScore = score;
		enterScreen(6);
		if (isCurrentSlot(selectedSlot)) {
			if (slotCount == 1 && firstRun) {
				firstRun = false;
				saveState();
				navigate(109);
			} else
				returnToPrevious();
		} else
			checkPostedScore(false);
	}

	/**
	 * Clears the form fields, then shows notice 148 before the first create or 149 before the
	 * first login, with OK leading to form 102; otherwise opens the form directly.
	 */
	private void showLoginPrompt() {
		int state = -1;
		if (!scoreSubmitted && isPrimary)
			state = 148;
		else if (!rankImproved && !isPrimary)
			state = 149;
		if (state != -1) {
			playerName = "";
			playerPassword = "";
			showMessage(getString(state), 102, false);
		} else {
			playerName = "";
			playerPassword = "";
			pushAndNavigate(102);
		}
	}

	/**
	 * Chained requests and retries already on 103 or 107 replace the screen instead of stacking
	 * another.
	 */
	private void requestScreen(int id) {
		selectedOption = id;
		if (host.screenMode != 107 && host.screenMode != 103)
			pushAndNavigate(103);
		else
			navigate(103);
	}

	/**
	 * Keeps the credentials for retryLastRequest and addSlot; while neighborNames is null the list
	 * is fetched first and the login is replayed afterwards.
	 */
	private void login(String name, String passwd) {
		playerName = name;
		playerPassword = passwd;
		pendingRequest = 2;
		if (isPrimary) {
			requestScreen(134);
			if (neighborNames == null) {
				showOfflineError();
			} else
				client.createAccount(name, 0L, passwd);
		} else {
			requestScreen(135);
			if (neighborNames == null) {
				showOfflineError();
			} else
				client.checkLogin(name, passwd);
		}
	}

	/**
	 * Requests the server record list; its response fills neighborNames and then retries
	 * pendingRequest.
	 */
	private void showOfflineError() {
		retryDelay = optionIds[host.language];
		client.requestScores(0, 200, -1, retryDelay);
	}

	public final void clearNeighbors() {
		neighborNames = null;
	}

	/**
	 * Asks for the first ten entries of the configured leaderboard.
	 */
	private void fetchTopScores() {
		pendingRequest = 4;
		requestScreen(138);
		if (neighborNames == null) {
			showOfflineError();
		} else
			client.requestTopScores(leaderboardId, 0, 10);
	}

	/**
	 * Logs in with the selected slot's stored name and tag; a successful login then requests the
	 * score list (see case 5 of handleNetworkResult).
	 */
	private void fetchPlayerRank() {
		pendingRequest = 5;
		requestScreen(138);
		if (neighborNames == null) {
			showOfflineError();
		} else
			client.checkLogin(getSlotName(selectedSlot), getSlotTag(selectedSlot));
	}

	/**
	 * The response stores the slot's posted score and merges downloaded level scores.
	 */
	private void fetchNeighbors() {
		pendingRequest = 8;
		requestScreen(139);
		if (neighborNames == null) {
			showOfflineError();
		} else
			client.requestNeighbors(leaderboardId, 1, "RollItGetPlayerNeighbors");
	}

	/**
	 * Chooses between fetching, posting and showing rank. Example: slot score -1, minScore 500:
	 * neighbours load 300, this runs again with showRank true, 300 < 500 so it logs in, saves 500,
	 * stores 500 as the slot score and shows the rank.
	 */
	private void checkPostedScore(boolean showRank) {
		pendingRequest = 6;
		int remoteScore = getSlotScore(selectedSlot);
		new StringBuffer().append("POSTED SCORES ").append(remoteScore).toString();
		if (remoteScore == -1) {
			fetchNeighbors();
		} else if (remoteScore < minScore) {
			requestScreen(137);
			if (neighborNames == null) {
				showOfflineError();
			} else
				client.checkLogin(getSlotName(selectedSlot), getSlotTag(selectedSlot));
		} else if (showRank)
			fetchPlayerRank();
		else
			returnToPrevious();
	}

	/**
	 * The waiting screen is replaced rather than stacked, so OK with action -1 pops back past it.
	 */
	private void showMessage(String text, int action, boolean hasPicker) {
		message = text;
		messageAction = action;
		messageFlag = hasPicker;
		if (host.screenMode == 103)
			navigate(104);
		else
			pushAndNavigate(104);
	}

	/**
	 * Event 30 asks for a screen to be built, 32 is a command from the given screen, and anything
	 * else is a response on the current screen.
	 */
	public final void handleEvent(int event, int arg) {
		if (event == 30)
			buildScreen(arg);
		else if (event == 32)
			handleCommand(arg);
		else
			handleResponse(host.screenMode, event, arg);
	}

	/**
	 * sender is the screen whose command fired; in mode 0 leaving the menu closes it without
	 * clearing noSave.
	 */
	private void handleCommand(int sender) {
		if (mode == 0 && sender == 101) {
			host.setSubMode(0, 0);
			return;
		}
		if (sender == 104) {
			// Outside mode 1, or after a success message 142 or 143, the command acts like OK; in
			// mode 0 notices 148 and 149 just pop instead.
			if (mode != 1 || message.equals(getString(142)) || message.equals(((RollCanvas) getGameContext()).getStringTable(GameCanvas.langIndex()).getString(143, new String[] {playerName}))) {
				if (mode == 0 && (message.equals(getString(148)) || message.equals(getString(149)))) {
					popScreen();
					return;
				}
				handleResponse(sender, 20, 34);
				return;
			}
		} else if (sender == 101 || sender == 106 || sender == 109 || (mode == 6 && sender == 102) || (mode == 6 && sender == 105)) {
			// These screens end the menu session outright instead of stepping back one screen.
			returnToPrevious();
			return;
		}
		popScreen();
	}

	/**
	 * Every screen sits in a body container inset 13 pixels at the sides and 22 from the top; the
	 * id picks the content.
	 */
	private void buildScreen(int id) {
		host.focusSlot = -1;
		host.oldFocus = -1;
		host.buildFrame(false);
		int bodyHost = host.addContainer(host.menuW, screenWidth - 26, screenHeight - 22 - 11);
		host.setPos(bodyHost, 13, 22);
		switch (id) {
			case 101:
				if (mode != 0)
					host.addScreenTitle(28);
				int menuPanel = host.addContainer(bodyHost, screenWidth, 0);
				host.addMenuItem(menuPanel, 121, getString(121));
				host.addMenuItem(menuPanel, 122, getString(122));
				// Slot indices are used directly as item ids, which cannot clash with 121 and 122
				// while there are at most two slots; outside mode 0 the selected slot is left out.
				for (int i = 0; i < slotCount; i++) {
					if (mode != 0 && selectedSlot == i)
						continue;
					host.addMenuItem(menuPanel, i, new StringBuffer().append(getString(123)).append(" ").append(getSlotName(i)).toString());
				}
				host.setLayout(menuPanel, -4, -4, false);
				host.setPadding(menuPanel, 0, 0, 0, 0);
				host.alignX(menuPanel, bodyHost, bodyHost, 0, 0, 0, 128);
				if (mode != 0) {
					String label = getString(125);
					int infoPanel = host.addContainer(bodyHost, 0, 0);
					int labelItem = host.addLabel(infoPanel, label, 1, 0, -1);
					int valueItem = host.addLabel(infoPanel, getSlotName(selectedSlot), 1, 0, -1);
					host.alignX(labelItem, infoPanel, infoPanel, 0, 0, 0, 128);
					host.alignX(valueItem, infoPanel, infoPanel, 0, 0, 0, 128);
					host.setLayout(infoPanel, 0, 0, false);
					host.setPadding(infoPanel, 0, 0, 0, 0);
					host.alignX(infoPanel, bodyHost, bodyHost, 0, 0, 0, 128);
				}
				host.setLayout(bodyHost, -1, -1, false);
				break;
			case 102:
				if (isPrimary)
					host.addScreenTitle(121);
				else
					host.addScreenTitle(122);
				int formPanel = host.addContainer(bodyHost, 0, 0);
				int namePanel = host.addContainer(formPanel, 0, 0);
				int passPanel = host.addContainer(formPanel, 0, 0);
				int nameLabel = host.addLabel(namePanel, getString(126), 1, 0, -1);
				int nameField = createRow(namePanel, 126, playerName);
				host.alignY(nameLabel, nameField, nameField, 0, 0, 0, 128);
				host.setLayout(namePanel, 5, 5, true);
				host.setPadding(namePanel, 0, 0, 0, 0);
				int passLabel = host.addLabel(passPanel, getString(127), 1, 0, -1);
				int passField = createRow(passPanel, 127, playerPassword);
				host.setEditable(passField, true);
				host.alignY(passLabel, passField, passField, 0, 0, 0, 128);
				host.setLayout(passPanel, 5, 5, true);
				host.setPadding(passPanel, 0, 0, 0, 0);
				host.setLayout(formPanel, 5, 5, false);
				host.setPadding(formPanel, 0, 0, 0, 0);
				host.alignX(passPanel, -1, formPanel, 0, 0, 0, -1);
				host.alignX(namePanel, -1, formPanel, 0, 0, 0, -1);
				host.alignX(formPanel, bodyHost, bodyHost, 0, 0, 0, 128);
				int set2_btn = host.addCheckItems(bodyHost, new int[] {128, 36}, new boolean[] {false, true}, false);
				host.alignX(set2_btn, bodyHost, bodyHost, 0, 0, 0, 128);
				host.setLayout(bodyHost, -1, -1, false);
				updateSubmitEnabled();
				break;
			case 103: {
				host.addScreenTitle(6);
				int waitPanel = host.addContainer(bodyHost, 0, 0);
				int waitPicker = createSlotPicker(waitPanel, false);
				int waitText = host.addLabel(waitPanel, getString(selectedOption), 1, 0, screenWidth - 32);
				host.setAnchor(waitText, 128, 128);
				host.alignY(waitText, waitPicker, -1, 0, 3, 0, -1);
				host.alignX(waitText, waitPicker, waitPicker, 0, 0, 0, 128);
				host.setPadding(waitPanel, 0, 0, 0, 0);
				int spacer = host.addSpacer(bodyHost, 50);
				host.alignTopIn(spacer, bodyHost);
				host.alignY(waitPanel, bodyHost, spacer, 0, 0, 0, 128);
				host.alignX(waitPanel, bodyHost, bodyHost, 0, 0, 0, 128);
				// Random hint shown while waiting for the server
				String hint;
				// The hint is a random server record name once loaded, else one of strings 145
				// plus an offset from randomInRange(0, 2).
				if (neighborNames != null)
					hint = neighborNames[GameCanvas.randomInRange(0, neighborNames.length - 1)];
				else
					hint = getString(145 + GameCanvas.randomInRange(0, 2));
				int hintText = host.addLabel(host.menuW, hint, 1, 0, screenWidth - 10);
				host.setAnchor(hintText, 128, 128);
				host.centerIn(hintText, spacer);
				break;
			}
			case 104: {
				int titleId;
				// The picker flag wins, then a match with string 141, then the login or create
				// title.
				if (messageFlag)
					titleId = 130;
				else if (this.message.equals(getString(141)))
					titleId = 6;
				else if (isPrimary)
					titleId = 121;
				else
					titleId = 122;
				host.addScreenTitle(titleId);
				int msgPanel = host.addContainer(bodyHost, 0, 0);
				int msgPicker = 0;
				if (messageFlag)
					msgPicker = createSlotPicker(msgPanel, true);
				int msgText = host.addLabel(msgPanel, this.message, 38, 0, screenWidth - 32);
				host.setAnchor(msgText, 128, 128);
				if (messageFlag) {
					host.alignY(msgText, msgPicker, -1, 0, 3, 0, -1);
					host.alignX(msgText, msgPicker, msgPicker, 0, 0, 0, 128);
				}
				host.setPadding(msgPanel, 0, 0, 0, 0);
				host.alignX(msgPanel, bodyHost, bodyHost, 0, 0, 0, 128);
				int okButton = host.addCheckItems(bodyHost, new int[] {34}, new boolean[] {true}, false);
				host.alignX(okButton, bodyHost, bodyHost, 0, 0, 0, 128);
				host.setLayout(bodyHost, -1, -1, false);
				break;
			}
			case 105: {
				host.addScreenTitle(pendingRequest == 5 ? 153 : 152);
				// Counts consecutive non-null names up to ten, so the list stops at the first gap.
				if (this.client.getPlayerName(0) != null) {
					int rows = 0;
					for (int i = 0; i < 10 && this.client.getPlayerName(i) != null; i++)
						rows++;
					String[] boardNames = new String[rows];
					int[] boardScores = new int[rows];
					for (int i = 0; i < rows; i++) {
						boardNames[i] = this.client.getPlayerName(i);
						boardScores[i] = this.client.getPlayerScore(i);
					}
					int board = createLeaderboardList(bodyHost, host.itemHeight(bodyHost) - 20, boardNames, boardScores, this.client.getPlayerRank(0), pendingRequest == 5);
					host.centerIn(board, bodyHost);
				}
				break;
			}
			case 106: {
				host.addScreenTitle(6);
				int[] boardOptions = {152, 153};
				int boardMenu = host.addItems(bodyHost, boardOptions, false);
				// The rank option is disabled while the local slot is selected.
				if (isCurrentSlot(selectedSlot))
					host.setEnabled(host.findItem(153), false);
				host.centerIn(boardMenu, bodyHost);
				break;
			}
			case 107: {
				host.addScreenTitle(130);
				int errorPanel = host.addContainer(bodyHost, 0, 0);
				int errorPicker = createSlotPicker(errorPanel, true);
				int errorText = host.addLabel(errorPanel, getString(150), 38, 0, screenWidth - 32);
				host.setAnchor(errorText, 128, 128);
				host.alignY(errorText, errorPicker, -1, 0, 3, 0, -1);
				host.alignX(errorText, errorPicker, errorPicker, 0, 0, 0, 128);
				host.setPadding(errorPanel, 0, 0, 0, 0);
				int retryButtons = host.addCheckItems(bodyHost, new int[] {129, 36}, new boolean[] {true, true}, false);
				host.alignX(errorPanel, bodyHost, bodyHost, 0, 0, 0, 128);
				host.alignX(retryButtons, bodyHost, bodyHost, 0, 0, 0, 128);
				host.setLayout(bodyHost, -1, -1, false);
				break;
			}
			case 108: {
				if (isPrimary)
					host.addScreenTitle(121);
				else
					host.addScreenTitle(122);
				int questionText = host.addLabel(bodyHost, getString(144), 38, 0, screenWidth - 32);
				host.setAnchor(questionText, 128, 128);
				int answerMenu = host.addItems(bodyHost, new int[] {1, 2}, false);
				// Initial focus goes to answer 2, so the destructive answer 1 needs a deliberate
				// move.
				host.setFocus(host.findItem(2));
				host.alignX(answerMenu, bodyHost, bodyHost, 0, 0, 0, 128);
				host.alignX(questionText, bodyHost, bodyHost, 0, 0, 0, 128);
				host.setLayout(bodyHost, -1, -1, false);
				break;
			}
			case 109: {
				host.addScreenTitle(121);
				int welcomeText = host.addLabel(bodyHost, getString(151), 38, 0, screenWidth - 32);
				host.setAnchor(welcomeText, 128, 128);
				int welcomeMenu = host.addItems(bodyHost, new int[] {1, 2}, false);
				host.alignX(welcomeMenu, bodyHost, bodyHost, 0, 0, 0, 128);
				host.alignX(welcomeText, bodyHost, bodyHost, 0, 0, 0, 128);
				host.setLayout(bodyHost, -1, -1, false);
				break;
			}
			default:
				break;
		}
		// The second argument is false only for the waiting screen 103.
		host.setSoftKeys(host.menuW, id != 103, true);
	}

	/**
	 * Submit 128 is enabled only when both name and password boxes hold text.
	 */
	private void updateSubmitEnabled() {
		int nameLen = host.itemText(host.findItem(126)).length();
		boolean hasName = nameLen > 0;
		boolean hasPass = host.itemText(host.findItem(127)).length() > 0;
		host.setEnabled(host.findItem(128), hasName && hasPass);
	}

	/**
	 * screen is the host's current screen id; event and state come from handleEvent's event and
	 * argument.
	 */
	private void handleResponse(int screen, int event, int state) {
		// Event 38 moves focus back to the slot saved in prevFocus.
		if (event == 38) {
			host.focusSlot = host.prevFocus;
			host.prevFocus = -1;
		}
		switch (screen) {
			case 101:
				if (event == 20) {
					if (state == 121 || state == 122) {
						isPrimary = state == 121;
						// With two slots, screen 108 asks first whether slot 0 may be removed to
						// make room.
						if (slotCount <= 1) {
							showLoginPrompt();
						} else
							pushAndNavigate(108);
					} else {
						// Any other id is a slot index from the menu list, so the slot is switched
						// and the menu closes.
						selectSlot(state);
						returnToPrevious();
					}
				}
				break;
			case 102:
				if (event == 20) {
					if (state == 128) {
						String name = host.itemText(host.findItem(126));
						String pass = host.itemText(host.findItem(127));
						boolean taken = false;
						// Names are compared case-insensitively, and the local slot shows string
						// 124, so that name is refused too.
						for (int i = 0; i < slotCount; i++) {
							if (getSlotName(i).toLowerCase().equals(name.toLowerCase())) {
								showMessage(getString(140), -1, true);
								taken = true;
								break;
							}
						}
						if (!taken)
							login(name, pass);
					} else if (state == 36)
						handleCommand(screen);
				} else if (event == 35)
					updateSubmitEnabled();
				break;
			case 103:
				handleNetworkResult(event, state);
				break;
			case 104:
				// Only OK (34) acts; messageAction decides whether to pop, leave or open a screen.
				if (event == 20 && state == 34) {
					if (messageAction == -1) {
						popScreen();
					} else if (messageAction == -2)
						returnToPrevious();
					else
						navigate(messageAction);
				}
				break;
			case 105:
				if (event == 31)
					handleCommand(screen);
				break;
			case 106:
				if (event == 20) {
					if (state == 152) {
						fetchTopScores();
					} else if (state == 153)
						fetchPlayerRank();
				}
				break;
			case 107:
				if (event == 20) {
					if (state == 36)
						handleCommand(screen);
					else if (state == 129)
						retryLastRequest();
				}
				break;
			case 108:
				if (event == 20) {
					// Answer 1 drops slot 0, closes this question and continues to the login
					// prompt.
					if (state == 1) {
						removeSlot(0);
						popScreen();
						showLoginPrompt();
					} else
						handleCommand(screen);
				}
				break;
			case 109:
				if (event == 20) {
					if (state == 1) {
						// The welcome screen always leads to account creation.
						isPrimary = true;
						playerName = "";
						playerPassword = "";
						navigate(102);
					} else
						handleCommand(screen);
				}
				break;
		}
	}

	/**
	 * Replays the request named by pendingRequest with its stored inputs; a score post restarts
	 * through submitScore.
	 */
	private void retryLastRequest() {
		switch (pendingRequest) {
			case 2:
				login(playerName, playerPassword);
				break;
			case 4:
				fetchTopScores();
				break;
			case 5:
				fetchPlayerRank();
				break;
			case 6:
				submitScore(minScore);
				break;
			case 8:
				fetchNeighbors();
				break;
			default:
				break;
		}
	}

	/**
	 * signal is the posted code (145 from notifySuccess, 146 from notifyCallbackError, 147 from
	 * notifyException) and event is the id or code posted with it.
	 */
	private void handleNetworkResult(int signal, int event) {
		// An id of 22 answers the record-list fetch whatever pendingRequest is; success stores the
		// names and replays the request that was waiting.
		if (event == 22) {
			if (signal == 145) {
				int count = client.getRecordCount();
				neighborNames = new String[count];
				for (int i = 0; i < count; i++)
					neighborNames[i] = client.getRecordName(i);
				retryLastRequest();
			} else
				navigate(107);
			return;
		}
		switch (pendingRequest) {
			case 2:
				if (signal == 145) {
					// Only ids 3 and 1 count as a completed login, and they choose between status
					// texts 143 and 142.
					if (event != 3 && event != 1) {
						showMessage(getString(132), -1, true);
						return;
					}
					if (event == 3)
						statusText = ((RollCanvas) getGameContext()).getStringTable(GameCanvas.langIndex()).getString(143, new String[] {playerName});
					else
						statusText = getString(142);
					// The new slot is added before fetching neighbours so the fetch stores its
					// score in the new, selected slot.
					addSlot(playerName, playerPassword);
					fetchNeighbors();
					if (isPrimary)
						scoreSubmitted = true;
					else
						rankImproved = true;
				} else if (signal == 146) {
					int msgId = -1;
					// A duplicate login is retried as a plain login with the same credentials,
					// keeping pendingRequest at 2 so its success takes the same path.
					if (client.getResultCode().equals("DuplicateLogin")) {
						client.checkLogin(playerName, playerPassword);
					} else if (client.getResultCode().equals("LoginNotFound")) {
						msgId = 133;
					} else if (client.getResultCode().equals("InvalidPassword")) {
						if (isPrimary)
							msgId = 131;
						else
							msgId = 132;
					} else
						navigate(107);
					if (msgId != -1)
						showMessage(getString(msgId), -1, true);
				} else if (signal == 147)
					navigate(107);
				break;
			case 4:
				if (signal == 145 || signal == 146) {
					if (event == 19)
						navigate(105);
					else
						navigate(107);
				} else {
					navigate(107);
				}
				break;
			case 5:
				if (signal == 145 || signal == 146) {
					// Id 3 is the login step; the next response, id 17 with result "Ok", shows the
					// list, or message 141 when it is empty.
					if (event == 3) {
						client.requestScoreList(leaderboardId, 10);
					} else {
						if (event == 17) {
							if (client.getResultCode().equals("Ok")) {
								if (client.getPlayerName(0) == null)
									showMessage(getString(141), -1, false);
								else
									navigate(105);
							} else
								showMessage(getString(141), -1, false);
						} else
							navigate(107);
					}
				} else if (signal == 147)
					navigate(107);
				break;
			case 6:
				if (signal == 145) {
					// After login the score and encoded level scores are saved; id 12 confirms the
					// save, and only then is minScore recorded locally.
					if (event == 3)
						client.saveScores(leaderboardId, minScore, encodeScores(), "RollItSaveScore");
					else if (event == 12) {
						setSlotScore(selectedSlot, minScore);
						saveState();
						fetchPlayerRank();
					} else
						navigate(107);
				} else if (signal == 146 || signal == 147)
					navigate(107);
				break;
			case 8:
				// Every outcome records a score: the first returned player's score, or 0 when none
				// came back.
				if (signal == 145 || signal == 146 || signal == 147) {
					if (client.getPlayerName(0) == null)
						setSlotScore(selectedSlot, 0);
					else {
						setSlotScore(selectedSlot, client.getPlayerScore(0));
						decodeScores(client.getScoreData());
					}
					// During a score submission the post check runs again, now with a known slot
					// score.
					if (mode == 6)
						checkPostedScore(true);
					else
						showMessage(statusText, -2, false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Callbacks only post events, so the response is handled through handleEvent rather than
	 * inside the client call.
	 */
	public final void notifySuccess(short recordId) {
		((RollCanvas) getGameContext()).postEvent(145, recordId, null);
	}

	public final void notifyCallbackError(short errorCode) {
		new StringBuffer().append("Call Back on Error ").append(errorCode).toString();
		((RollCanvas) getGameContext()).postEvent(146, errorCode, null);
	}

	public final void notifyException(Exception ex) {
		new StringBuffer().append("Notify on Error ").append(ex).toString();
		((RollCanvas) getGameContext()).postEvent(147, -1, null);
	}

	/**
	 * Text box tagged with a string id, so findItem(126) and findItem(127) can read it back later.
	 */
	private int createRow(int parent, int tag, String value) {
		int field = host.addBox(parent, tag, 96, iconMid, iconRight, iconLeft);
		host.setColor(field, 0x00333F75);
		host.setText(field, value);
		return field;
	}

	/**
	 * Despite the names, rankColumnWidth ends up as the widest score in font 1 and
	 * scoreColumnWidth as the widest rank number in font 38.
	 */
	private void computeColumnWidths(String[] names, int[] scores, int startRank) {
		TextFont scoreFont = ((RollCanvas) getGameContext()).getFont(1);
		TextFont rankFont = ((RollCanvas) getGameContext()).getFont(38);
		scoreColumnWidth = 0;
		rankColumnWidth = 0;
		for (int i = 0; i < names.length; i++) {
			rankColumnWidth = Math.max(rankColumnWidth, scoreFont.stringWidth(Integer.toString(scores[i])));
			scoreColumnWidth = Math.max(scoreColumnWidth, rankFont.stringWidth(Integer.toString(startRank + i)));
		}
	}

	/**
	 * A row is 20 pixels when the name fits on one line and 40 when it must wrap onto two.
	 */
	private void computeRowHeights(int totalWidth, String[] names) {
		int usable = availableWidth(totalWidth);
		TextFont font = ((RollCanvas) getGameContext()).getFont(1);
		int count = names.length;
		rowHeights = new int[count];
		for (int i = 0; i < count; i++) {
			boolean fits = font.stringWidth(names[i]) <= usable;
			if (fits)
				rowHeights[i] = 20;
			else
				rowHeights[i] = 20 << 1;
		}
	}

	/**
	 * Width left for names; for example 200 minus columns of 30 and 20, minus 10 margin, gives
	 * 140.
	 */
	private int availableWidth(int totalWidth) {
		return (totalWidth - rankColumnWidth - scoreColumnWidth) - 10;
	}

	/**
	 * Builds the custom list item 112; it scrolls only when the rows are taller than maxHeight,
	 * and it can start centred on the player's own row.
	 */
	private int createLeaderboardList(int panel, int maxHeight, String[] names, int[] scores, int startRank, boolean selectSelf) {
		int container = host.addContainer(panel, 0, 0);
		int scrollId = -1;
		int used = 0;
		int count = names.length;
		boolean fits = true;
		// Body width (screen width minus 26) less 2 for the border.
		int listWidth = (RollCanvas.screenWidth - 26) - 2;
		computeColumnWidths(names, scores, startRank);
		computeRowHeights(listWidth, names);
		// Stops summing at the first overflow and clamps the visible height to maxHeight.
		for (int i = 0; i < count; i++) {
			used += rowHeights[i];
			if (used > maxHeight) {
				fits = false;
				used = maxHeight;
				break;
			}
		}
		// Narrowing by 6 leaves room for the scroll bar, and heights are recomputed since some
		// names may now wrap.
		if (!fits) {
			listWidth -= 6;
			computeRowHeights(listWidth, names);
			scrollId = host.addScrollArea(container, -1, 3, used, 41, 2, (2 << 1) + (2 >> 1), 2, false);
			// Walks back from the last row to find the first start row whose rows all fit; with 8
			// rows of 20 in 100 pixels the sum first exceeds 100 at row 2, so the start is 3.
			int heightAccum = rowHeights[count - 1];
			for (int i = count - 2; i >= 0; i--) {
				heightAccum += rowHeights[i];
				if (heightAccum > used) {
					host.setScrollStart(scrollId, i + 1);
					break;
				}
			}
			// One scroll step per 20-pixel row of the visible height.
			host.setScrollStep(scrollId, maxHeight / 20);
			if (selectSelf) {
				int selectIndex = 0;
				String selfName = getSlotName(selectedSlot);
				for (int i = 0; i < names.length; i++) {
					if (names[i].equals(selfName)) {
						selectIndex = i;
						break;
					}
				}
				// Backs up from the player's row until half the height is used. With height 100,
				// rows of 20 and the player at index 6: 50 becomes 30 (index 5), then 10 (index
				// 4), then -10, so index 4 is selected.
				int startY = used >> 1;
				int firstVisible = selectIndex;
				while (firstVisible > 0) {
					startY -= rowHeights[firstVisible];
					if (startY < 0)
						break;
					firstVisible--;
				}
				host.setSelectedIndex(scrollId, firstVisible);
			}
			host.setScrollPos(scrollId, listWidth + 3, 0);
		}
		// paintLeaderboard and dispatchListEvent read this array back by position; a scroll id of
		// -1 means no scrolling.
		Object[] data = new Object[] {new Integer(scrollId), names, scores, new Integer(startRank)};
		host.addCustomItem(112, container, listWidth, used, 15, data);
		host.setPadding(container, 0, 0, 0, 0);
		return container;
	}

	/**
	 * Draws the list inside its border, restoring the caller's clip at the end.
	 */
	private void paintLeaderboard(Graphics g, int index) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		g.setClip(host.itemX(index) + 1, host.itemY(index) + 1, host.itemWidth(index) - 1, host.itemHeight(index) - 1);
		Object[] data = (Object[])host.itemData(index);
		String[] names = (String[])data[1];
		int[] scores = (int[])data[2];
		int startRank = ((Integer)data[3]).intValue();
		TextFont numFont = ((RollCanvas) getGameContext()).getFont(38);
		TextFont lblFont = ((RollCanvas) getGameContext()).getFont(1);
		int highlightIndex = -1;
		// Only in rank view for an account slot is the player's row highlighted, matched without
		// case; the last match wins.
		if (pendingRequest == 5 && !isCurrentSlot(selectedSlot)) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].toUpperCase().equals(getSlotName(selectedSlot).toUpperCase()))
					highlightIndex = i;
			}
		}
		int scrollHandle = ((Integer)data[0]).intValue();
		int startRow = 0;
		if (scrollHandle != -1)
			startRow = host.getStartIndex(scrollHandle);
		int itemW = host.itemWidth(index);
		int itemH = host.itemHeight(index);
		int contentX = host.screenX(index);
		// Names start right after the rank column plus a 5-pixel gap; scores are right-aligned
		// against the item's right edge.
		int rankX = contentX + scoreColumnWidth + 2 + 3;
		int nameX = contentX + itemW;
		boolean splitName = false;
		int usable = availableWidth(itemW);
		int totalH = 0;
		int count = names.length;
		for (int i = startRow; i < count; i++)
			totalH += rowHeights[i];
		int drawY = host.screenY(index);
		// If the rows from the start do not fill the item, earlier rows are pulled in and drawing
		// moves up by the overshoot, so the last row sits on the bottom edge. Example: height 100,
		// start 5 of 8 rows of 20 gives 60, then rows 4 and 3 reach exactly 100 with no shift.
		while (totalH < itemH && startRow > 0) {
			startRow--;
			totalH += rowHeights[startRow];
			if (totalH >= itemH) {
				drawY -= totalH - itemH;
				break;
			}
		}
		g.setColor(0x0000FFFF);
		for (int i = startRow; i < count; i++) {
			// The wrap point is recomputed while painting; a result shorter than the name splits
			// it over two lines.
			int truncAt = findTruncateIndex(lblFont, names[i], usable);
			splitName = truncAt < names[i].length();
			int n = 1;
			if (splitName)
				n = 2;
			int rowH = 20 * n;
			if (highlightIndex == i) {
				g.setColor(0x00FFFFFF);
				g.fillRect(contentX, drawY + 2, itemW, rowH - 3);
				g.setColor(0x0000FFFF);
			}
			// Anchors are standard Graphics flags: 17 is TOP with HCENTER, 36 BOTTOM with LEFT, 40
			// BOTTOM with RIGHT.
			numFont.drawString(g, Integer.toString(startRank + i), contentX + (scoreColumnWidth >> 1) + 1, drawY + 6, 17);
			lblFont.setStyle(0);
			if (n == 1)
				lblFont.drawString(g, names[i], rankX, drawY + 20 - 2, 36);
			else {
				lblFont.drawString(g, names[i].substring(0, truncAt), rankX, drawY + 20 - 2, 36);
				lblFont.drawString(g, names[i].substring(truncAt), rankX, drawY + rowH - 2, 36);
			}
			lblFont.drawString(g, Integer.toString(scores[i]), nameX - 1, drawY + rowH - 2, 40);
			g.drawLine(contentX, drawY + rowH, contentX + itemW, drawY + rowH);
			drawY += rowH;
		}
		g.setClip(oldX, oldY, oldW, oldH);
	}

	/**
	 * Returns how many leading characters fit in maxWidth; a result equal to the length means the
	 * whole text fits.
	 */
	private static int findTruncateIndex(TextFont font, String text, int maxWidth) {
		int low = 0;
		int high = text.length();
		// Binary search on prefix length: a too-wide prefix lowers high, a fitting one raises low,
		// and when low stops moving one more character is tried before stopping.
		while (low < high) {
			int mid = (low + high) / 2;
			int w = font.stringWidth(text.substring(0, mid));
			if (w > maxWidth) {
				if (w > maxWidth)
					high = mid - 1;
				continue;
			}
			if (low != mid) {
				low = mid;
				continue;
			}
			if (font.stringWidth(text.substring(0, mid + 1)) < maxWidth)
				low = mid + 1;
			break;
		}
		return low;
	}

	/**
	 * Lists without a scroll area ignore events; handled ones repaint the list.
	 */
	private boolean dispatchListEvent(int itemIdx, int eventKind, int direction, Object extra) {
		Object[] data = (Object[])host.itemData(itemIdx);
		int scrollHandle = ((Integer)data[0]).intValue();
		if (scrollHandle == -1)
			return false;
		if (host.onItemNotify(scrollHandle, eventKind, direction, extra)) {
			host.repaintItem(itemIdx);
			return true;
		}
		return false;
	}

	/**
	 * One cell of sprite 39, which holds three frames side by side; the data holds the frame, an
	 * accumulated count and the flag that stops animation.
	 */
	private int createSlotPicker(int parent, boolean showSign) {
		Sprite sp = ((RollCanvas) getGameContext()).getSprite(39);
		int cellW = sp.width / 3;
		Object[] data = new Object[] {new Integer(0), new Integer(0), new Boolean(showSign)};
		return host.addCustomItem(111, parent, cellW, sp.height, 11, data);
	}

	private void paintSlotPicker(Graphics g, int index) {
		Object[] data = (Object[])host.itemData(index);
		Sprite frameSpr = ((RollCanvas) getGameContext()).getSprite(40);
		Sprite imgSpr = ((RollCanvas) getGameContext()).getSprite(39);
		int frame = ((Integer)data[0]).intValue();
		int x = host.screenX(index);
		int y = host.screenY(index);
		int cellW = imgSpr.width / 3;
		int itemW = host.itemWidth(index);
		int itemH = host.itemHeight(index);
		frameSpr.draw(g, x + (itemW - frameSpr.width) / 2, y + (itemH - frameSpr.height) / 2);
		imgSpr.draw(g, x, y, frame * cellW, 0, cellW, imgSpr.height);
	}

	/**
	 * Only event kind 3 animates, and a true flag, as on screens 104 and 107, keeps the first
	 * frame.
	 */
	private boolean updateSlotPicker(int index, int eventKind, int arg) {
		if (eventKind == 3) {
			boolean disabled;
			Object[] data = (Object[])host.itemData(index);
			if (disabled = ((Boolean)data[2]).booleanValue())
				return false;
			int elapsed = ((Integer)data[1]).intValue();
			int accum;
			// arg adds to the running total; with steps of 50 the total reaches 250 on the fifth
			// event, exceeding 200, so the frame advances (wrapping after 2) and the total
			// restarts at 0.
			if ((accum = elapsed + arg) > 200) {
				int frame = ((Integer)data[0]).intValue();
				if (++frame >= 3)
					frame = 0;
				data[0] = new Integer(frame);
				host.repaintItem(index);
				data[1] = new Integer(0);
				return true;
			}
			data[1] = new Integer(accum);
		}
		return false;
	}

	/**
	 * Routes custom item events by type: 112 is the leaderboard list, 111 the slot picker.
	 */
	public final boolean handleWidgetEvent(int index, int eventKind, int direction, Object extra) {
		switch (host.itemType(index)) {
			case 112:
				return dispatchListEvent(index, eventKind, direction, extra);
			case 111:
				return updateSlotPicker(index, eventKind, direction);
		}
		return false;
	}

	public final void paintWidget(Graphics g, int index) {
		switch (host.itemType(index)) {
			case 112:
				paintLeaderboard(g, index);
				break;
			case 111:
				paintSlotPicker(g, index);
				break;
		}
	}

	private GameCanvas getGameContext() {
		return host.owner;
	}

	private String getString(int id) {
		return ((RollCanvas) getGameContext()).getStringTable(GameCanvas.langIndex()).getString(id);
	}

	private void resetStack() {
		stackDepth = 0;
	}

	private void navigate(int screen) {
		host.setScreen(screen);
	}

	/**
	 * Stores the current host screen and focus so popScreen can restore them.
	 */
	private void pushAndNavigate(int screen) {
		stackScreens[stackDepth] = host.screenMode;
		stackParams[stackDepth] = host.pendingSlot;
		stackDepth++;
		host.setScreen(screen);
	}

	/**
	 * An empty stack, or a saved screen id below 100, means the step leaves the menu, so control
	 * returns to the screen recorded by enterScreen.
	 */
	private void popScreen() {
		if (stackDepth <= 0) {
			stackDepth = 0;
			returnToPrevious();
		} else {
			stackDepth--;
			int screen = stackScreens[stackDepth];
			int param = stackParams[stackDepth];
			if (screen < 100) {
				returnToPrevious();
			} else {
				host.setScreen(screen);
				host.setFocus(param);
			}
		}
	}
}
