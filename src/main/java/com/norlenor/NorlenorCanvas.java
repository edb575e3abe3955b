/*
 * Runs the app as a state machine of numbered modes on one shared canvas, with a single MainView
 * whose title, soft-key texts, popup menu and root panel are rebuilt for each mode. Each timer
 * tick in onUpdate polls the Bluetooth connection, sends queued HTTP requests, and applies
 * pendingMode through setMode. UI events (onEvent), HTTP replies (onData), parsed XML results
 * (onResult) and the network and chat callbacks mostly just set pendingMode, so most screen
 * changes happen on the next tick. setMode records some left modes on modeStack so that popMode
 * can return to them. These paths share the account, the form, the alert and confirmAlert panels,
 * the current contact and a set of pending-request flags.
 */
package com.norlenor;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single listener for every event source in the app: widget and soft-key events, HTTP replies, XML
 * results passed back through a ValueHolder, and Bluetooth discovery and chat callbacks. It also
 * owns the one MainView that every mode draws into.
 */
public final class NorlenorCanvas extends GameApp implements EventListener, DataListener, CallbackListener {

    private Norlenor midlet;
    /**
     * Current screen number. It starts at 888, a state in which no form exists yet. Handlers set
     * it to -1 just before queuing a mode, because setMode returns early when the mode is
     * unchanged; the -1 makes it rebuild that same screen.
     */
    private int mode = 888;
    /**
     * Mode to enter on the next onUpdate tick, or -1 for none. onUpdate applies it only when it
     * differs from mode and mode is not 888, and a successful setMode resets it to -1.
     */
    private int pendingMode = -1;
    /**
     * One-shot flag set by popMode and by the mode-5 back key, so that the mode being left is not
     * pushed onto modeStack. The next setMode build clears it.
     */
    private boolean skipPush = false;
    /**
     * Back stack of Integer modes. setMode pushes the previous mode only when it was 1, 2, 3 or 4
     * and differs from the top, and drops the top when it equals the mode being entered, so the
     * same mode is never pushed twice in a row.
     */
    private Vector modeStack = new Vector();
    private SplashScreen splash = null;
    private Image splashImage = null;
    private MainView form = null;
    private MenuScreen optionList = null;
    private MenuScreen popupMenu = null;
    private IconMenu itemList = null;
    private MessagePanel alert = null;
    private MessagePanel confirmAlert = null;
    /**
     * Text passed to connection.sendText that has not been confirmed yet. While it is non-null,
     * mode 7 refuses to send again; chat event 2 renders it and sets it back to null.
     */
    private String pendingChatText = null;
    private boolean splashShown = false;
    private TextItemWidget statusText = null;
    /**
     * Targets for the current screen: entry 0 is taken by the left soft key and entry i by popup
     * item i. The value 101 means popMode instead of a mode number.
     */
    private int[] nextModes;
    /**
     * Static, so both survive a new canvas. loginName is sent with requests 152 and 153, and
     * loginPassword only with 153.
     */
    private static String loginName;
    private static String loginPassword;
    /**
     * Id of the last HTTP request whose reply came back with response code -1 or 0. Mode 15 uses
     * it to pick its right-key label and to decide where each soft key leads.
     */
    private int failedRequest = -1;
    /**
     * Selects what the confirm dialog in mode 3 deletes: true clears every stored item, false
     * removes only the selected one.
     */
    private boolean sendMode = false;
    /**
     * Labels are read in the current language when the object is built; selectLanguage re-reads
     * seven of these eight after the user picks a language.
     */
    private String defaultLabel = ResourceLoader.getString(5);
    private String okLabel = ResourceLoader.getString(3);
    private String nextLabel = ResourceLoader.getString(8);
    private String cancelLabel = ResourceLoader.getString(11);
    private String selectLabel = ResourceLoader.getString(9);
    private String retryLabel = ResourceLoader.getString(10);
    private String backLabel = ResourceLoader.getString(4);
    private String optionLabel = ResourceLoader.getString(6);
    /**
     * Placeholder with a null name until setMode(0) calls loadUser. onResult later replaces it
     * with a parsed account and copies over the level and status counters.
     */
    private UserAccount account = new UserAccount(null, -1);
    /**
     * Request flags set by screens and callbacks. sendPendingRequests consumes them once any of
     * them has been pending for more than 100 ms.
     */
    private boolean resourceLoadPending = false;
    private String pendingUrl = null;
    private boolean resourcesPending = false;
    private boolean profilePending = false;
    private boolean updatePending = false;
    /**
     * Time of the first tick that saw a pending flag, or -1. Only the resourceLoadPending branch
     * resets it, so after the other requests it stays old and later flags are sent on the very
     * next tick.
     */
    private long pollStartTime = -1;
    private NorlenorNetwork connection;
    /**
     * Created in setMode(0) around this canvas; onData hands parsed XML results back to onResult
     * through its value field.
     */
    private ValueHolder callback;
    /**
     * Index into the profile store that mode 6 displays and that its confirm dialog removes.
     * setContact points it at the newest item.
     */
    private int selectedIndex;
    private ImageButton linkImage;
    private ChatForm chatScreen;
    private ImageTextPanel loginField;
    private ImageTextPanel passwordField;
    /**
     * When true, the account is saved once the resource downloads finish. It is set by a login
     * submit and by request 156.
     */
    private boolean resourcesRefreshed = false;
    /**
     * Keeps the account-state alert in modes 1 and 444 to one showing; advanceResource clears it.
     */
    private boolean alertShown = false;
    /**
     * On the first call, advanceResource goes to mode 21 unless its not-started test passes; every
     * later call picks the screen directly.
     */
    private boolean firstRun = true;
    private boolean pendingReply = false;
    private BluetoothPeer contact = null;
    /**
     * Whether discovery was running when a contact or an incoming request interrupted mode 1 or 2.
     * It picks the way back: mode 2 when true, mode 1 when false.
     */
    private boolean wasChatting = false;
    /**
     * Position in the account's URL list of the resource currently being fetched.
     */
    private int resourceIndex = 0;
    /**
     * Static guard, so the connector setup in openBluetooth runs once per class load even if the
     * canvas is rebuilt.
     */
    private static boolean bluetoothInitialized = false;

    /**
     * Creates a new instance of NorlenorCanvas
     */
    public NorlenorCanvas(Norlenor midlet) {
        super(midlet);
        this.midlet = midlet;
        // Replaces the shared keypad table with ten strings, one for each digit key 0 to 9. Each
        // lists that key's characters and ends with the digit itself.
        KeyMappingCanvas.keypadLetters = new String[]{" -+(){}/\\0", ".,?!'@:;\"1", "abcçàá2", "deféèêë3", "ghií4",
            "jkl5", "mnoóñ6", "pqrs7", "tuvùú8", "wxyz9"};

        // Switches the shared canvas to full screen before any mode is built.
        canvas.setFullScreenMode(true);
    }

    /**
     * Static, so it acts on the one shared canvas. It restarts the timer that pause stopped, and
     * with it the onUpdate ticks.
     */
    public static void resume() {
        canvas.startTimer();
    }

    /**
     * Persists the account before stopping the tick timer; resume restarts the timer.
     */
    public final void pause() {
        if (account != null) {
            account.saveUser();
        }
        canvas.stopTimer();
    }

    /**
     * Per-tick driver, and the order of its steps matters. The connection is polled first. Queued
     * HTTP requests go out once a flag has waited more than 100 ms: with pollStartTime at 5000
     * they fire on the first tick after 5100. The splash is left once it has been painted, widgets
     * update, and only then is pendingMode applied, so a mode queued earlier in the same tick
     * takes effect in that tick.
     */
    public final void onUpdate() {
        if (connection != null) {
            connection.poll();
        }
        if (resourceLoadPending || resourcesPending || profilePending || updatePending) {
            if (pollStartTime == -1) {
                pollStartTime = System.currentTimeMillis();
            }
            if (pollStartTime + 100 < System.currentTimeMillis()) {
                sendPendingRequests();
            }
        }
        // The first paint in mode 888 sets splashShown, so the move to mode 0 happens on the first
        // tick after the screen has been painted once.
        if (mode == 888 && splashShown) {
            setMode(0);
        }
        // In mode 0 only the splash animates. Other modes update both, because the login and
        // loading modes draw a splash in place of the form while one exists.
        if (mode == 0) {
            if (splash != null) {
                splash.update();
            }
        } else {
            if (splash != null) {
                splash.update();
            }
            if (form != null) {
                form.update();
            }
        }
        // Blocked while mode is still 888, so a queued mode cannot run before mode 0 has loaded
        // the fonts, the account and the callback.
        if (mode != 888 && pendingMode != -1 && pendingMode != mode) {
            setMode(pendingMode);
        }
    }

    /**
     * Modes 10, 11, 21, 22 and 23 paint the splash instead of the form while a splash exists. This
     * is how the login screen turns into a loading screen after a valid submit.
     */
    public final void onPaint(final Graphics graphics) {
        if (mode != 888 && mode != 0) {
            if ((mode == 10 || mode == 11 || mode == 21 || mode == 22 || mode == 23) && splash != null) {
                splash.paintSplash(graphics);
                return;
            }
            if (form != null) {
                form.render(graphics);
            }
        } else {
            // In mode 888 the splash is still null, so nothing is drawn, but splashShown is set
            // anyway, which lets onUpdate leave 888.
            if (splash != null) {
                splash.paintSplash(graphics);
            }
            if (mode == 888) {
                splashShown = true;
                return;
            }
        }
    }

    public final void onKeyPressed(int keyCode) {
        // Folds key codes -10 and -11 into -6 and -7, so the form only has to handle one code for
        // each pair. The repeat and release handlers apply the same mapping.
        if (keyCode == -10) {
            keyCode = -6;
        }
        if (keyCode == -11) {
            keyCode = -7;
        }
        if (form != null) {
            form.handleKeyPress(keyCode);
        }
    }

    public final void onKeyRepeated(int keyCode) {
        if (keyCode == -10) {
            keyCode = -6;
        }
        if (keyCode == -11) {
            keyCode = -7;
        }
        if (form != null) {
            // Repeats go through dispatchKeyPress, while first presses use handleKeyPress.
            form.dispatchKeyPress(keyCode);
        }
    }

    public final void onKeyReleased(int keyCode) {
        if (keyCode == -10) {
            keyCode = -6;
        }
        if (keyCode == -11) {
            keyCode = -7;
        }
        if (form != null) {
            form.handleKeyRelease(keyCode);
        }
    }

    /**
     * Leaving mode 4 always returns to discovery, without touching the stack: mode 2 if it was
     * running, mode 1 otherwise. Any other mode returns to the top of modeStack and sets skipPush,
     * so the mode being left is not pushed back. An empty stack leaves pendingMode as it was.
     */
    private void popMode() {
        if (mode == 4) {
            if (wasChatting) {
                pendingMode = 2;
            } else {
                pendingMode = 1;
            }
        } else {
            if (modeStack.size() > 0) {
                skipPush = true;
                pendingMode = ((Integer) modeStack.lastElement()).intValue();
                modeStack.removeElementAt(modeStack.size() - 1);
            }
        }
    }

    /**
     * Rebuilds the screen for newMode. The synchronized block only makes the compare-and-set of
     * mode atomic; the build itself runs without the lock. Entering the current mode does nothing,
     * which is why callers set mode to -1 first to force a rebuild. Any exception during the build
     * goes to showError, which leaves the app in mode 13.
     */
    private void setMode(int newMode) {
        int previousMode = mode;
        synchronized (this) {
            if (mode == newMode) {
                return;
            }
            mode = newMode;
        }
        // Entering the mode that sits on top of the stack removes that entry, so moving forward
        // into a stacked mode leaves no stale copy to return to later.
        if (modeStack.size() > 0) {
            int last = ((Integer) modeStack.lastElement()).intValue();
            if (last == mode) {
                modeStack.removeElementAt(modeStack.size() - 1);
            }
        }
        try {
            // An alert raised on the main screen is closed when the user leaves it. Alerts from
            // other modes stay up across the switch.
            if (alert != null && previousMode == 1) {
                alert.setActive(false);
            }
            // Both menus are closed before the old screen is replaced. Leaving mode 3 also
            // detaches its popup from the form.
            if (optionList != null) {
                optionList.setOpen(false);
            }
            if (popupMenu != null) {
                popupMenu.setOpen(false);
            }
            switch (previousMode) {
            case 0:
                // The mode-0 splash is dropped as soon as any other mode is entered.
                splash = null;
                break;
            case 3:
                popupMenu.setOpen(false);
                form.setPopupMenu(null);
                break;
            default:
                break;
            }
            switch (newMode) {
            case 0:
                // Creates the splash, fonts, stored account and result callback. onEvent waits in
                // mode 0 for its splash_timeout event to choose the language, login or loading
                // screen.
                splash = new SplashScreen(3000, 200, this);
                splash.finish();
                splash.setActive(true);
                MainView.setDefaultFont(BitmapFont.loadFont(125));
                ImageTextPanel.setFont(BitmapFont.loadFont(125));
                account.loadUser();
                callback = new ValueHolder(this);
                ImageResources.startLoading();
                break;
            // Main screen. The connection and the form are created on first entry only, and
            // openBluetooth's setup also runs only once. The screen shows the welcome, the profile
            // count and a hint, and builds the options menu that nextModes maps to target screens.
            case 1: {
                if (connection == null) {
                    connection = new NorlenorNetwork(this);
                }
                openBluetooth();
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(58));
                LinearPanel linearPanel = new LinearPanel();
                linearPanel.alignCenter();
                final String welcome = ResourceLoader.getString(119) + account.getNickname() + ",";
                final TextItemWidget welcomeText = new TextItemWidget(welcome);
                welcomeText.setPosition(0, (form.getContentHeight() - welcomeText.getHeight() * 3) / 2);
                welcomeText.clearImage();
                linearPanel.addChild(welcomeText);
                // The profile-count string must contain "<nb>". It is cut around that tag and the
                // count is inserted: "a <nb> b" with 3 profiles gives indexOfNb 2 and "a 3 b".
                // Without the tag, substring throws and the catch shows the error screen.
                String profiles = ResourceLoader.getString(120);
                int indexOfNb = profiles.indexOf("<nb>");
                profiles = profiles.substring(0, indexOfNb)
                           + account.getProfileCount()
                           + profiles.substring(indexOfNb + 4, profiles.length());
                final TextItemWidget welcomeText2 = new TextItemWidget(profiles);
                welcomeText2.setPosition(0, (form.getContentHeight() - welcomeText2.getHeight() * 3) / 2);
                welcomeText2.clearImage();
                linearPanel.addChild(welcomeText2);
                String lastSearch = null;
                if (account.getProfileCount() > 0) {
                    lastSearch = ResourceLoader.getString(121);
                } else {
                    lastSearch = ResourceLoader.getString(122);
                }
                final TextItemWidget welcomeText3 = new TextItemWidget(lastSearch);
                welcomeText3.clearImage();
                linearPanel.addChild(welcomeText3);
                optionList = new MenuScreen();
                optionList.setLabels(optionLabel, backLabel);
                optionList.addItem(defaultLabel);
                optionList.addItem(cancelLabel);
                optionList.addItem(ResourceLoader.getString(66));
                optionList.addItem(ResourceLoader.getString(65));
                optionList.addItem(ResourceLoader.getString(67));
                optionList.addItem(ResourceLoader.getString(47));
                // With no stored profiles, entry 0 of nextModes (the left key) is mode 1 itself,
                // which setMode ignores, and the left key text is blank.
                if (account.getProfileCount() > 0) {
                    nextModes = new int[]{2, 24, 3, 16, 12, 17, 18};
                    form.setLeftKeyText(nextLabel);
                } else {
                    nextModes = new int[]{1, 24, 3, 16, 12, 17, 18};
                    form.setLeftKeyText("");
                }
                form.setPopupMenu(optionList);
                form.setRoot(linearPanel);
                welcomeText3.layoutVertical();
                welcomeText3.setPosition(0, form.getContentHeight() - welcomeText3.getHeight());
                // The first alert shows when isAccountNotStarted() is false. Otherwise the trial
                // alert, with days left, shows when isTrialNearlyEnded(5) holds. alertShown stops
                // either from showing again until advanceResource clears it.
                if (!alertShown && !account.isAccountNotStarted()) {
                    alertShown = true;
                    alert = new MessagePanel(form, ResourceLoader.getString(54), ResourceLoader.getString(55), 6000);
                    alert.setActive(true);
                } else if (!alertShown && account.isTrialNearlyEnded(5)) {
                    alertShown = true;
                    alert = new MessagePanel(form, ResourceLoader.getString(56), ResourceLoader.getString(57) + account.getTrialDaysLeft(), 9000);
                    alert.setActive(true);
                }
                break;
            }
            // Discovery screen. It relies on the form and connection made by mode 1 or 444.
            // statusText starts at 0 and onNetworkEvent rewrites it with the connection's failure
            // count. disconnectAll runs each time the screen is entered.
            case 2: {
                form.setTitle(ResourceLoader.getString(59));
                LinearPanel item2 = new LinearPanel();
                item2.alignCenter();
                final TextItemWidget text1 = new TextItemWidget(ResourceLoader.getString(82));
                text1.setPosition(0, (form.getContentHeight() - text1.getHeight() * 2) / 2);
                item2.addChild(text1);
                statusText = new TextItemWidget(ResourceLoader.getString(72) + "\n" + 0);
                statusText.setPosition(0, (form.getContentHeight() - text1.getHeight() * 2) / 2);
                statusText.clearImage();
                statusText.adjustWidth();
                item2.addChild(statusText);
                optionList = new MenuScreen();
                optionList.setLabels(optionLabel, backLabel);
                optionList.addItem(cancelLabel);
                nextModes = new int[]{1, 3};
                form.setLeftKeyText(selectLabel);
                form.setPopupMenu(optionList);
                form.setRoot(item2);
                connection.disconnectAll();
                break;
            }
            // Lists the stored items as buttons that report to this canvas, so choosing one raises
            // button_pressed in onEvent and opens mode 6. The single popupMenu is cleared and
            // refilled on each entry rather than rebuilt.
            case 3: {
                form.setRightKeyText(ResourceLoader.getString(2));
                form.setTitle(ResourceLoader.getString(63));
                itemList = new IconMenu();
                form.setRoot(itemList);
                if (account.getProfileStore() != null) {
                    final String nameText = ResourceLoader.getString(19);
                    final String labelText = ResourceLoader.getString(20);
                    for (int i = 0; i < account.getProfileStore().items.size(); i++) {
                        final RecordStoreUtil item3 = account.getProfileStore().getItem(i);
                        final String itemText = nameText + " " + item3.name + "\n" + labelText + " " + item3.label + "\n" + RecordStoreUtil.formatDate(item3.timestamp, account.getLanguage());
                        final ImageButton bd1 = new ImageButton(itemText, null);
                        bd1.adjustWidth();
                        itemList.addChild(bd1);
                        bd1.updateBounds();
                        bd1.clearImage();
                        bd1.setImage(null);
                        bd1.eventListener = this;
                        bd1.defaultImage = null;
                        bd1.applyBaseColor();
                        bd1.selectedColor = 672624;
                    }
                }

                if (popupMenu == null) {
                    popupMenu = new MenuScreen();
                }
                popupMenu.setLabels(optionLabel, backLabel);
                popupMenu.clearChildren();
                popupMenu.addItem(okLabel);
                popupMenu.addItem(ResourceLoader.getString(91));
                popupMenu.addItem(ResourceLoader.getString(90));
                popupMenu.addItem(ResourceLoader.getString(92));
                form.setLeftKeyText(ResourceLoader.getString(89));
                form.setPopupMenu(popupMenu);
                // With an empty store, focus goes to the popup menu, since there is no item to
                // select.
                if (account.getProfileStore().items.size() != 0) {
                    itemList.setFocused(true);
                } else {
                    popupMenu.setFocused(true);
                }
                break;
            }
            // Contact details for the current contact, which must already be set, normally by
            // setContact. chatScreen is cleared so that mode 7 starts a new chat form. The left
            // key starts a session in onEvent.
            case 4: {
                form.setLeftKeyText(ResourceLoader.getString(7));
                form.setTitle(ResourceLoader.getString(60));
                chatScreen = null;
                LinearPanel view = new LinearPanel();
                view.alignCenter();
                final String textLabel = ResourceLoader.getString(83);
                final String norleNorLabel = ResourceLoader.getString(84);
                final TextItemWidget text1 = new TextItemWidget(textLabel);
                text1.setPosition(0, (form.getContentHeight() - text1.getHeight() * 4) / 2);
                text1.clearImage();
                view.addChild(text1);
                final TextItemWidget text2 = new TextItemWidget(contact.name);
                text2.setPosition(0, (form.getContentHeight() - text2.getHeight() * 4) / 2);
                view.addChild(text2);
                final TextItemWidget text3 = new TextItemWidget(norleNorLabel);
                text3.setPosition(0, (form.getContentHeight() - text3.getHeight() * 4) / 2);
                text3.clearImage();
                view.addChild(text3);
                final TextItemWidget text4 = new TextItemWidget(contact.description);
                text4.setPosition(0, (form.getContentHeight() - text4.getHeight() * 4) / 2);
                view.addChild(text4);
                optionList = new MenuScreen();
                optionList.setLabels(optionLabel, backLabel);
                optionList.addItem(okLabel);
                optionList.addItem(cancelLabel);
                nextModes = new int[]{4, 101, 3};
                form.setPopupMenu(optionList);
                form.setRoot(view);
                break;
            }
            case 5: {
                // Overwriting previousMode with 4 makes the push step at the end record 4 instead
                // of the real previous mode, so a later popMode from mode 6 returns to the contact
                // details.
                previousMode = 4;
                form.setLeftKeyText(ResourceLoader.getString(1));
                form.setRightKeyText(ResourceLoader.getString(0));
                form.setTitle(ResourceLoader.getString(85));
                LinearPanel item2 = new LinearPanel();
                item2.alignCenter();
                final TextItemWidget text1 = new TextItemWidget(ResourceLoader.getString(86));
                text1.setPosition(0, (form.getContentHeight() - text1.getHeight() * 4) / 2);
                text1.clearImage();
                item2.addChild(text1);
                final TextItemWidget text2 = new TextItemWidget(contact.description);
                text2.setPosition(0, (form.getContentHeight() - text2.getHeight() * 4) / 2);
                item2.addChild(text2);
                final TextItemWidget text3 = new TextItemWidget(ResourceLoader.getString(87));
                text3.setPosition(0, (form.getContentHeight() - text3.getHeight() * 4) / 2);
                text3.clearImage();
                item2.addChild(text3);
                final TextItemWidget text4 = new TextItemWidget("\n" + ResourceLoader.getString(88));
                text4.setPosition(0, (form.getContentHeight() - text4.getHeight() * 4) / 2);
                text4.clearImage();
                item2.addChild(text4);
                form.setPopupMenu(null);
                form.setRoot(item2);
                break;
            }
            // Shows one stored item at selectedIndex. A null item shows string 99 instead. Any
            // back action goes through nextModes {101}, that is popMode.
            case 6: {
                form.setLeftKeyText(ResourceLoader.getString(3));
                form.setRightKeyText(ResourceLoader.getString(90));
                form.setTitle(ResourceLoader.getString(61));
                LinearPanel item = new LinearPanel();
                item.alignCenter();
                item.setSpacing(2);
                final RecordStoreUtil storedItem = account.getProfileStore().getItem(selectedIndex);
                if (storedItem != null) {
                    final String nameText = ResourceLoader.getString(19);
                    final String labelText = ResourceLoader.getString(20);
                    item.addChild(new TextItemWidget(nameText + " " + storedItem.name));
                    item.addChild(new TextItemWidget(labelText + " " + storedItem.label));
                    item.addChild(new TextItemWidget(RecordStoreUtil.formatDate(storedItem.timestamp, account.getLanguage())));
                    linkImage = null;
                    String info = storedItem.address;
                    int infoStart = info.indexOf(";") + 1;
                    info = info.substring(infoStart);
                    final int urlStart = info.indexOf("http://");
                    TextItemWidget infoText = null;
                    if (urlStart != -1) {
                        infoText = new TextItemWidget(info.substring(0, Math.max(urlStart - 1, 0)));
                        // The image source runs to the end of the first ".png" after the URL
                        // start, then of ".PNG" if there is no lowercase match, or else to the end
                        // of the string.
                        int pngEnd = info.indexOf(".png", urlStart);
                        if (pngEnd != -1) {
                            linkImage = new ImageButton(info.substring(urlStart, pngEnd + 4));
                        } else {
                            pngEnd = info.indexOf(".PNG", urlStart);
                            if (pngEnd != -1) {
                                linkImage = new ImageButton(info.substring(urlStart, pngEnd + 4));
                            } else {
                                linkImage = new ImageButton(info.substring(urlStart));
                            }
                        }
                        if (linkImage != null) {
                            linkImage.eventListener = this;
                        }
                    } else {
                        infoText = new TextItemWidget(info);
                    }
                    infoText.setFont(BitmapFont.loadFont(125));
                    infoText.clearImage();
                    infoText.resetStyle();
                    infoText.adjustWidth();
                    infoText.setPosition(0, (form.getContentHeight() - infoText.getHeight()) / 2);
                    item.addChild(infoText);
                    if (linkImage != null) {
                        item.addChild(linkImage);
                    }
                } else {
                    item.addText(ResourceLoader.getString(99));
                }
                nextModes = new int[]{101};
                form.setPopupMenu(null);
                form.setRoot(item);
                break;
            }
            // Chat screen. Any alert is closed, a ChatForm sized to the content height gets the
            // user's nickname as its first item, and input focus goes to the text entry. Both soft
            // keys are handled by the mode-7 branch in onEvent.
            case 7: {
                if (alert != null) {
                    alert.setActive(false);
                }
                form.setLeftKeyText(selectLabel);
                form.setRightKeyText(ResourceLoader.getString(39));
                form.setTitle(ResourceLoader.getString(64));
                chatScreen = new ChatForm(this, form.getContentHeight());
                chatScreen.addImageItem(account.getNickname(), null);
                nextModes = new int[]{101};
                form.setPopupMenu(null);
                form.setRoot(chatScreen);
                chatScreen.clearText();
                chatScreen.setFocused(true);
                chatScreen.focusInput();
                break;
            }
            // Incoming request prompt. The right key accepts it and opens chat mode 7. The left
            // key goes through the generic left-key path, which cancels the request and pops back.
            case 9: {
                form.setLeftKeyText(ResourceLoader.getString(1));
                form.setRightKeyText(ResourceLoader.getString(0));
                form.setTitle(ResourceLoader.getString(64));
                LinearPanel item2 = new LinearPanel();
                item2.alignCenter();
                final TextItemWidget text1 = new TextItemWidget(ResourceLoader.getString(110));
                text1.setPosition(0, (form.getContentHeight() - text1.getHeight()) / 2);
                item2.addChild(text1);
                form.setPopupMenu(null);
                form.setRoot(item2);
                break;
            }
            // Login form. The form is created here if needed, because this mode can come straight
            // from mode 0 or 18 before the main screen ever existed.
            case 10: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(40));
                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText(ResourceLoader.getString(12));
                LinearPanel mainPanel = new LinearPanel(1);
                mainPanel.alignCenter();
                final TextItemWidget accountText = new TextItemWidget(ResourceLoader.getString(17));
                mainPanel.addChild(accountText);
                loginField = new ImageTextPanel("", 20);
                loginField.insertNewline();
                mainPanel.addChild(loginField);
                final TextItemWidget passwordText = new TextItemWidget(ResourceLoader.getString(37));
                mainPanel.addChild(passwordText);
                passwordField = new ImageTextPanel("", 20);
                passwordField.insertNewline();
                mainPanel.addChild(passwordField);

                // Centres the four widgets as one block. With a content height of 200 and heights
                // 20, 30, 20 and 30, the free space is 100 and top starts at 50, giving positions
                // 50, 70, 100 and 120.
                final int height = form.getContentHeight() - accountText.getHeight() - loginField.getHeight() - passwordText.getHeight() - passwordField.getHeight();
                int top = height / 2;
                accountText.setPosition(0, top);
                top += accountText.getHeight();
                loginField.setPosition(0, top);
                top += loginField.getHeight();
                passwordText.setPosition(0, top);
                top += passwordText.getHeight();
                passwordField.setPosition(0, top);
                form.setPopupMenu(null);
                form.setRoot(mainPanel);
                loginField.setFocused(true);
                loginField.getPeer().setBorderSize(2);
                loginField.getPeer().setBorderColor(255);
                passwordField.getPeer().setBorderSize(2);
                passwordField.getPeer().setBorderColor(255);
                break;
            }
            // Checks the stored nickname without asking for a password, using request 152. onData
            // goes to mode 1 if the reply does not contain "false", and shows an alert otherwise.
            case 11: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(40));
                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText("");
                LinearPanel loadingPanel = new LinearPanel(1);
                loadingPanel.alignCenter();
                final TextItemWidget loading = new TextItemWidget(ResourceLoader.getString(26));
                loadingPanel.addChild(loading);
                final int height2 = loading.getHeight() * 3;
                loading.setPosition(0, (form.getContentHeight() - height2) / 2);
                form.setPopupMenu(null);
                form.setRoot(loadingPanel);
                if (account != null) {
                    loginName = account.getNickname();
                }
                HttpRequestThread.startRequest(152, "http://www.service.example/web/services/api_check_pass.php", "POST", "command=REQUEST_CHECK_LOGIN_PASSWD&login=" + loginName, this);
                break;
            }
            // Counters screen showing the account level and status, which setContact and
            // onNetworkEvent raise. The left key resets them, and onEvent rebuilds this same mode
            // to show the zeros.
            case 12: {
                form.setLeftKeyText(ResourceLoader.getString(75));
                form.setRightKeyText(okLabel);
                form.setTitle(ResourceLoader.getString(65));
                LinearPanel item = new ScrollScreen();
                form.setRoot(item);
                item.alignCenter();
                form.setPopupMenu(null);
                int spacing = MainView.defaultFont.getLineHeight();
                item.setSpacing(spacing);
                final TextItemWidget accountTextItem = new TextItemWidget("");
                accountTextItem.clearImage();
                accountTextItem.adjustWidth();
                item.addChild(accountTextItem);
                final TextItemWidget levelText = new TextItemWidget(ResourceLoader.getString(72));
                levelText.clearImage();
                levelText.adjustWidth();
                item.addChild(levelText);
                final TextItemWidget levelValue = new TextItemWidget("" + account.getLevel());
                levelValue.adjustWidth();
                item.addChild(levelValue);
                final TextItemWidget statusLabel = new TextItemWidget(ResourceLoader.getString(73));
                statusLabel.clearImage();
                statusLabel.adjustWidth();
                item.addChild(statusLabel);
                final TextItemWidget statusValue = new TextItemWidget("" + account.getStatus());
                statusValue.adjustWidth();
                item.addChild(statusValue);
                break;
            }
            // Error screen: the right key exits through mode 99 and the left key retries mode 1.
            case 14: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(13));
                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText(retryLabel);
                LinearPanel item2 = new LinearPanel();
                item2.alignCenter();
                final TextItemWidget errorText = new TextItemWidget(ResourceLoader.getString(14));
                errorText.clearImage();
                errorText.layoutVertical();
                errorText.adjustWidth();
                errorText.setPosition(0, (form.getContentHeight() - errorText.getHeight()) / 2);
                item2.addChild(errorText);
                form.setRoot(item2);
                break;
            }
            case 15: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(68));
                // For failed requests 156, 157 and 158 the right key leads back into the app
                // (modes 1, 3, 17), so it gets the OK label. For the other requests it exits, and
                // the default label is used.
                if (failedRequest != 156 && failedRequest != 158 && failedRequest != 157) {
                    form.setRightKeyText(defaultLabel);
                } else {
                    form.setRightKeyText(okLabel);
                }
                form.setLeftKeyText(ResourceLoader.getString(81));
                LinearPanel item3 = new LinearPanel();
                item3.alignCenter();
                final TextItemWidget errorText2 = new TextItemWidget(ResourceLoader.getString(80));
                errorText2.setPosition(0, (form.getContentHeight() - errorText2.getHeight()) / 2);
                item3.addChild(errorText2);
                form.setRoot(item3);
                if (alert != null) {
                    alert.setActive(false);
                }
                break;
            }
            // About screen with version text. Only the right key is handled, by popMode.
            case 16: {
                form.setLeftKeyText("");
                form.setRightKeyText(okLabel);
                form.setTitle(ResourceLoader.getString(66));
                ScrollScreen item4 = new ScrollScreen();
                form.setRoot(item4);
                item4.alignCenter();
                form.setPopupMenu(null);
                final TextItemWidget aboutText = new TextItemWidget("");
                aboutText.clearImage();
                aboutText.adjustWidth();
                item4.addChild(aboutText);

                final TextItemWidget versionText = new TextItemWidget(ResourceLoader.getString(76) + "1.0.46");
                versionText.clearImage();
                versionText.adjustWidth();
                item4.addChild(versionText);

                final TextItemWidget copyrightText = new TextItemWidget("");
                copyrightText.clearImage();
                copyrightText.adjustWidth();
                item4.addChild(copyrightText);

                final TextItemWidget companyText = new TextItemWidget(ResourceLoader.getString(77));
                companyText.clearImage();
                companyText.adjustWidth();
                item4.addChild(companyText);

                final TextItemWidget addressText = new TextItemWidget(ResourceLoader.getString(78));
                addressText.clearImage();
                addressText.adjustWidth();
                item4.addChild(addressText);

                final TextItemWidget emptyText = new TextItemWidget("");
                emptyText.clearImage();
                emptyText.adjustWidth();
                item4.addChild(emptyText);

                final TextItemWidget urlText = new TextItemWidget(ResourceLoader.getString(79));
                urlText.clearImage();
                urlText.adjustWidth();
                item4.addChild(urlText);

                break;
            }
            // Two buttons. onEvent compares each pressed button's text with strings 69 and 70 to
            // choose mode 22 or 23.
            case 17: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(67));
                form.setRightKeyText(okLabel);
                form.setLeftKeyText("");
                LinearPanel item5 = new LinearPanel(1);
                item5.alignCenter();
                final ImageButton bd1 = new ImageButton(ResourceLoader.getString(69));
                item5.addChild(bd1);
                bd1.setPosition(0, (form.getContentHeight() - 3 * bd1.getHeight()) / 2);
                bd1.eventListener = this;
                final TextItemWidget spacer = new TextItemWidget("");
                spacer.clearImage();
                item5.addChild(spacer);
                final ImageButton bd2 = new ImageButton(ResourceLoader.getString(70));
                item5.addChild(bd2);
                bd2.eventListener = this;
                form.setPopupMenu(null);
                form.setRoot(item5);
                bd1.setFocused(true);
                break;
            }
            // Language choice. onEvent maps the buttons for strings 44, 45 and 46 to languages 0,
            // 1 and 2 by comparing text. The middle button gets the initial focus.
            case 18: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(43));
                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText("");
                LinearPanel item6 = new LinearPanel(1);
                item6.alignCenter();
                final ImageButton bd4 = new ImageButton(ResourceLoader.getString(44));
                item6.addChild(bd4);
                bd4.setPosition(0, (form.getContentHeight() - 5 * bd4.getHeight()) / 2);
                bd4.eventListener = this;
                final TextItemWidget spacer1 = new TextItemWidget("");
                spacer1.clearImage();
                item6.addChild(spacer1);
                final ImageButton bd5 = new ImageButton(ResourceLoader.getString(45));
                item6.addChild(bd5);
                bd5.eventListener = this;
                final TextItemWidget spacer2 = new TextItemWidget("");
                spacer2.clearImage();
                item6.addChild(spacer2);
                final ImageButton bd6 = new ImageButton(ResourceLoader.getString(46));
                item6.addChild(bd6);
                bd6.eventListener = this;
                form.setPopupMenu(null);
                form.setRoot(item6);
                item6.focusChild(bd5);
                break;
            }
            // Closed-account screen. It shares its layout with mode 25; the right key exits and
            // the left key reloads through mode 21.
            case 19: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(51));
                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText(ResourceLoader.getString(67));
                LinearPanel item7 = new LinearPanel();
                item7.alignCenter();
                final TextItemWidget accountClosedText = new TextItemWidget(ResourceLoader.getString(52));
                accountClosedText.clearImage();
                accountClosedText.layoutVertical();
                accountClosedText.adjustWidth();
                accountClosedText.setPosition(0, (form.getContentHeight() - accountClosedText.getHeight()) / 2);
                item7.addChild(accountClosedText);
                form.setRoot(item7);
                break;
            }
            // Warning screen where either soft key exits through mode 99.
            case 20: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(97));
                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText(defaultLabel);
                LinearPanel item8 = new LinearPanel();
                item8.alignCenter();
                final TextItemWidget accountWarningText = new TextItemWidget(ResourceLoader.getString(98));
                accountWarningText.clearImage();
                accountWarningText.layoutVertical();
                accountWarningText.adjustWidth();
                accountWarningText.setPosition(0, (form.getContentHeight() - accountWarningText.getHeight()) / 2);
                item8.addChild(accountWarningText);
                form.setRoot(item8);
                break;
            }
            // Loading screens. The account is saved first, then a flag is set; sendPendingRequests
            // turns it into request 156 for mode 22 or 155 for mode 21, at least 100 ms later.
            case 21:
            case 22:
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setLeftKeyText("");
                form.setRightKeyText("");
                form.setTitle("");
                form.setPopupMenu(null);
                form.resetMenu();
                splash = new SplashScreen(5000, 400, this);
                splashImage = ResourceLoader.loadDefaultImage();
                SplashScreen.setLoadingText(ResourceLoader.getString(41));
                SplashScreen.setTitleImage(splashImage);
                splash.setActive(true);
                if (account != null) {
                    account.saveUser();
                }
                if (newMode == 22) {
                    profilePending = true;
                } else {
                    resourcesPending = true;
                }
                break;
            // Update-check loading screen: the same splash as modes 21 and 22, but it queues
            // request 158 and does not save the account.
            case 23:
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setLeftKeyText("");
                form.setRightKeyText("");
                form.setTitle("");
                form.setPopupMenu(null);
                form.resetMenu();
                splash = new SplashScreen(5000, 400, this);
                splashImage = ResourceLoader.loadDefaultImage();
                SplashScreen.setLoadingText(ResourceLoader.getString(41));
                SplashScreen.setTitleImage(splashImage);
                splash.setActive(true);
                updatePending = true;
                break;
            // Fatal message screen on the existing form; only the right key is handled, and it
            // exits.
            case 24: {
                form.setPopupMenu(null);
                form.setTitle(ResourceLoader.getString(15));
                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText("");
                LinearPanel item9 = new LinearPanel();
                item9.alignCenter();
                final TextItemWidget errorText2 = new TextItemWidget(ResourceLoader.getString(16));
                errorText2.clearImage();
                errorText2.layoutVertical();
                errorText2.adjustWidth();
                errorText2.setPosition(0, (form.getContentHeight() - errorText2.getHeight()) / 2);
                item9.addChild(errorText2);
                form.setRoot(item9);
                break;
            }
            case 25: {
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(51));
                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText(ResourceLoader.getString(67));
                LinearPanel item7 = new LinearPanel();
                item7.alignCenter();
                final TextItemWidget accountClosedText = new TextItemWidget(ResourceLoader.getString(53));
                accountClosedText.clearImage();
                accountClosedText.layoutVertical();
                accountClosedText.adjustWidth();
                accountClosedText.setPosition(0, (form.getContentHeight() - accountClosedText.getHeight()) / 2);
                item7.addChild(accountClosedText);
                form.setRoot(item7);
                break;
            }
            // Asks the midlet to exit. The stack push and pendingMode reset below still run
            // afterwards.
            case 99:
                midlet.exit();
                break;
            // Discovery-only start screen. Like mode 1, it creates the connection and form if
            // needed and runs the one-time Bluetooth setup. The right key stops discovery and
            // exits.
            case 444: {
                if (connection == null) {
                    connection = new NorlenorNetwork(this);
                }
                openBluetooth();
                if (form == null) {
                    form = new MainView();
                    form.setEventListener(this);
                }
                form.setTitle(ResourceLoader.getString(59));

                LinearPanel btPanel = new LinearPanel();
                btPanel.alignCenter();
                final String btSearchMsg = ResourceLoader.getString(82);
                final TextItemWidget btTextItem = new TextItemWidget(btSearchMsg);
                final int btTextHeight = btTextItem.getHeight() * 2;
                btTextItem.setPosition(0, (form.getContentHeight() - btTextHeight) / 2);
                btPanel.addChild(btTextItem);

                form.setRightKeyText(defaultLabel);
                form.setLeftKeyText("");
                form.setRoot(btPanel);

                if (!alertShown && !account.isAccountNotStarted()) {
                    alertShown = true;
                    alert = new MessagePanel(form, ResourceLoader.getString(54), ResourceLoader.getString(55), 6000);
                    alert.setActive(true);
                } else if (!alertShown && account.isTrialNearlyEnded(5)) {
                    alertShown = true;
                    alert = new MessagePanel(form, ResourceLoader.getString(56), ResourceLoader.getString(57) + account.getTrialDaysLeft(), 9000);
                    alert.setActive(true);
                }

                connection.disconnectAll();
                break;
            }

            // Unlisted modes keep the current root and only reset the soft-key texts and the popup
            // menu.
            default:
                form.setLeftKeyText(ResourceLoader.getString(2));
                form.setRightKeyText(ResourceLoader.getString(3));
                form.setPopupMenu(optionList);
                break;
            }
            // For example, going from 1 to 3 pushes 1. popMode from 3 then pops 1 and sets
            // skipPush, so 3 is not pushed back and the stack ends up empty.
            if (skipPush) {
                skipPush = false;
            } else if (previousMode == 1 || previousMode == 2 || previousMode == 4 || previousMode == 3) {
                if (modeStack.size() == 0 || previousMode != ((Integer) modeStack.lastElement()).intValue()) {
                    modeStack.addElement(new Integer(previousMode));
                }
            }
            pendingMode = -1;
        } catch (Exception e) {
            showError("setMode Error", e.toString());
        }
    }

    /**
     * Handles UI events in a fixed order. An open confirmAlert consumes every event first. Then
     * come the modes whose keys have fixed meanings (14, 24, 20, 16, 11, 444), then the generic
     * left-key and popup paths driven by nextModes, and finally the handling specific to each
     * mode. Left and right presses are found by comparing the event source with the form's
     * soft-key objects.
     */
    public final void onEvent(Notification event) {
        String name = event.name;
        boolean leftKeyPress = false;
        boolean rightKeyPress = false;
        if (form != null) {
            leftKeyPress = event.source == form.getLeftKey();
            rightKeyPress = event.source == form.getRightKey();
        }
        // Confirm dialog per mode. In mode 7, right disconnects and returns to discovery. In mode
        // 6, right deletes selectedIndex and pops back. In mode 3, right deletes everything or the
        // selection. In each case the left key only restores the soft keys and closes the dialog.
        if (confirmAlert != null) {
            if (mode == 7) {
                if (rightKeyPress) {
                    connection.sendDisconnect(contact);
                    if (wasChatting) {
                        pendingMode = 2;
                    } else {
                        pendingMode = 1;
                    }
                    confirmAlert.setActive(false);
                    confirmAlert = null;
                } else if (leftKeyPress) {
                    form.setLeftKeyText(selectLabel);
                    form.setRightKeyText(ResourceLoader.getString(39));
                    confirmAlert.setActive(false);
                    confirmAlert = null;
                    chatScreen.focusInput();
                }
            }
            if (mode == 6) {
                if (rightKeyPress) {
                    account.getProfileStore().removeItem(selectedIndex);
                    popMode();
                    confirmAlert.setActive(false);
                    confirmAlert = null;
                } else if (leftKeyPress) {
                    form.setLeftKeyText(ResourceLoader.getString(3));
                    form.setRightKeyText(ResourceLoader.getString(90));
                    confirmAlert.setActive(false);
                    confirmAlert = null;
                }
            }

            if (mode == 3) {
                if (rightKeyPress) {
                    if (sendMode) {
                        account.getProfileStore().items.removeAllElements();
                        // Setting mode to -1 makes the queued mode 3 rebuild the list without the
                        // deleted items.
                        mode = -1;
                        confirmAlert.setActive(false);
                        confirmAlert = null;
                        pendingMode = 3;
                        return;
                    } else {
                        // With nothing selected, the dialog stays open and the event is only
                        // consumed by the return below.
                        if (itemList.indexOfSelected() != -1) {
                            account.getProfileStore().removeItem(itemList.indexOfSelected());
                            mode = -1;
                            confirmAlert.setActive(false);
                            confirmAlert = null;
                            pendingMode = 3;
                            return;
                        }
                    }
                } else if (leftKeyPress) {
                    form.setLeftKeyText(ResourceLoader.getString(89));
                    form.setPopupMenu(popupMenu);
                    confirmAlert.setActive(false);
                    confirmAlert = null;
                }
            }

            return;
        }
        if (mode == 14) {
            if (rightKeyPress) {
                pendingMode = 99;
            }
            if (leftKeyPress) {
                pendingMode = 1;
            }
            return;
        }
        if (mode == 24) {
            if (rightKeyPress) {
                pendingMode = 99;
            }
            return;
        }
        if (mode == 20) {
            if (leftKeyPress || rightKeyPress) {
                pendingMode = 99;
            }
            return;
        }
        if (mode == 16) {
            if (rightKeyPress) {
                popMode();
            }
            return;
        }
        if (mode == 11) {
            if (rightKeyPress) {
                pendingMode = 99;
            }
            return;
        }
        if (mode == 444 && rightKeyPress) {
            connection.stopDiscovery();
            pendingMode = 99;
            return;
        }
        // Generic left key for modes not excluded here, such as 1, 2, 9 and 17. Mode 9 first
        // cancels the pending request and mode 2 first stops discovery. The target is
        // nextModes[0], where 101 means popMode.
        if (leftKeyPress && mode != 3 && mode != 4 && mode != 7 && mode != 5 && mode != 12 && mode != 10
                && mode != 15 && mode != 19 && mode != 25) {
            if (mode == 9) {
                connection.cancelPending();
                popMode();
                return;
            }
            if (mode == 2) {
                connection.stopDiscovery();
            }
            if (nextModes[0] == 101) {
                popMode();
                return;
            }
            pendingMode = nextModes[0];
            return;
        }
        // Popup choices outside mode 3 index nextModes by optionList's selection. Mode 3 is
        // excluded because its own popupMenu is handled further down.
        if (mode != 3 && name.equals("popupmenu_item_selected")) {
            if (nextModes[optionList.findSelectedIndex()] == 101) {
                popMode();
                return;
            }
            pendingMode = nextModes[optionList.findSelectedIndex()];
            return;
        }

        if (mode == 0) {
            // Once the splash ends, any saved language is applied. No language leads to mode 18. A
            // stored nickname goes on to resource loading, and otherwise the login form, mode 10,
            // opens.
            if (name.equals("splash_timeout")) {
                if (account.getLanguage() != -1) {
                    selectLanguage(account.getLanguage());
                }
                if (account.getLanguage() == -1) {
                    pendingMode = 18;
                    return;
                }
                if (hasAccount()) {
                    advanceResource();
                    return;
                }
                pendingMode = 10;
                return;
            }
        } else if (mode != 19 && mode != 25) {
            if (mode == 18) {
                if (rightKeyPress) {
                    pendingMode = 99;
                    return;
                }
                // Language buttons are told apart by comparing their text with the current strings
                // 44, 45 and 46.
                if (name.equals("button_pressed")) {
                    final ImageButton button = (ImageButton) event.source;
                    if (button.getText().compareTo(ResourceLoader.getString(44)) == 0) {
                        selectLanguage(0);
                    } else if (button.getText().compareTo(ResourceLoader.getString(45)) == 0) {
                        selectLanguage(1);
                    } else if (button.getText().compareTo(ResourceLoader.getString(46)) == 0) {
                        selectLanguage(2);
                    }
                    if (hasAccount()) {
                        pendingMode = 1;
                        return;
                    }
                    if (hasAccount()) {
                        pendingMode = 11;
                        return;
                    }
                    pendingMode = 10;
                    return;
                }
            } else if (mode != 21 && mode != 22) {
                if (mode == 10) {
                    // After a valid submit the splash exists, and its timeouts only restart it;
                    // the screen then waits for onData. Before that, right exits and left
                    // validates the fields.
                    if (splash != null) {
                        if (name.equals("splash_timeout")) {
                            splash.restart();
                            return;
                        }
                    } else {
                        if (rightKeyPress) {
                            pendingMode = 99;
                            return;
                        }
                        if (leftKeyPress) {
                            // An empty login is reported first, then an empty password; no request
                            // is sent for either.
                            if (loginField.getText().compareTo("") == 0) {
                                alert = new MessagePanel(form, ResourceLoader.getString(27), ResourceLoader.getString(28), 3000);
                                alert.setActive(true);
                                return;
                            }
                            if (passwordField.getText().compareTo("") == 0) {
                                alert = new MessagePanel(form, ResourceLoader.getString(33), ResourceLoader.getString(36), 3000);
                                alert.setActive(true);
                                return;
                            }
                            // Switches to the loading splash, marks the account for saving, keeps
                            // the credentials and sends request 153 with both values URL-encoded.
                            splash = new SplashScreen(5000, 400, this);
                            splashImage = ResourceLoader.loadDefaultImage();
                            SplashScreen.setLoadingText(ResourceLoader.getString(41));
                            SplashScreen.setTitleImage(splashImage);
                            splash.setActive(true);
                            resourcesRefreshed = true;
                            if (passwordField != null) {
                                loginPassword = passwordField.getText();
                            }
                            if (loginField != null) {
                                loginName = loginField.getText();
                            }
                            HttpRequestThread.startRequest(153,
                                                           "http://www.service.example/web/services/api_check_pass.php",
                                                           "POST",
                                                           "command=REQUEST_CHECK_LOGIN_PASSWD&login=" + urlEncode(loginName) + "&password=" + urlEncode(loginPassword) + "&version=" + "1.0.46",
                                                           this);
                            return;
                        }
                    }
                } else if (mode == 3) {
                    if (name.equals("button_pressed")) {
                        if (itemList.indexOfSelected() != -1) {
                            selectedIndex = itemList.indexOfSelected();
                            pendingMode = 6;
                            return;
                        }
                    } else if (name.equals("popupmenu_item_selected")) {
                        // Popup options in mode 3 are told apart by findSelectedIndex() minus one:
                        // 0 pops back, 1 asks to delete all, 2 asks to delete the selection, 3
                        // sends the stored items.
                        if (popupMenu.findSelectedIndex() - 1 == 0) {
                            popMode();
                        } else if (popupMenu.findSelectedIndex() - 1 == 1) {
                            // delete all stored cards
                            sendMode = true;
                            // The delete-all confirm only opens when the list has children. It
                            // replaces the soft keys with strings 1 and 0 and removes the popup
                            // until the dialog closes.
                            if (itemList.getChildCount() > 0) {
                                confirmAlert = new MessagePanel(form, ResourceLoader.getString(23), ResourceLoader.getString(25), 32000);
                                confirmAlert.setActive(true);
                                form.setLeftKeyText(ResourceLoader.getString(1));
                                form.setRightKeyText(ResourceLoader.getString(0));
                                form.setPopupMenu(null);
                            } else {
                                form.setPopupMenu(popupMenu);
                            }
                            popupMenu.setOpen(false);
                        } else if (popupMenu.findSelectedIndex() - 1 == 2) {
                            // delete the selected card
                            sendMode = false;
                            if (itemList.indexOfSelected() != -1) {
                                confirmAlert = new MessagePanel(form, ResourceLoader.getString(23), ResourceLoader.getString(24), 0);
                                confirmAlert.setActive(true);
                                form.setLeftKeyText(ResourceLoader.getString(1));
                                form.setRightKeyText(ResourceLoader.getString(0));
                                form.setPopupMenu(null);
                            } else {
                                form.setPopupMenu(popupMenu);
                            }
                            popupMenu.setOpen(false);
                        } else if (popupMenu.findSelectedIndex() - 1 == 3) {
                            popupMenu.setOpen(false);
                            if (account.getProfileStore() != null) {
                                if (account.getProfileStore().items.size() > 0) {
                                    sendMeetCards();
                                } else {
                                    form.setPopupMenu(popupMenu);
                                }
                            }
                        }
                        if (leftKeyPress && itemList.indexOfSelected() != -1) {
                            selectedIndex = itemList.indexOfSelected();
                            pendingMode = 6;
                            return;
                        }
                    }
                } else if (mode == 5) {
                    // Right opens the detail of selectedIndex, which setContact set to the newest
                    // stored item. Left returns to mode 4, and the stack is never empty here
                    // because setMode(5) recorded 4. If that 4 is on top it is dropped, with
                    // skipPush set so nothing is pushed in its place.
                    if (rightKeyPress) {
                        pendingMode = 6;
                    }
                    if (leftKeyPress) {
                        skipPush = true;
                        pendingMode = ((Integer) modeStack.lastElement()).intValue();
                        if (pendingMode == 4) {
                            modeStack.removeElementAt(modeStack.size() - 1);
                        }
                        pendingMode = 4;
                        return;
                    }
                } else if (mode == 6) {
                    // Right asks before deleting. Left falls through to the generic path, whose
                    // nextModes {101} pops back.
                    if (rightKeyPress) {
                        confirmAlert = new MessagePanel(form, ResourceLoader.getString(23), ResourceLoader.getString(24), 0);
                        confirmAlert.setActive(true);
                        form.setLeftKeyText(ResourceLoader.getString(1));
                        form.setRightKeyText(ResourceLoader.getString(0));
                        return;
                    }
                } else if (mode == 4) {
                    // Left asks the connection to open a session with the contact and shows a
                    // waiting alert. The chat opens later through startChat.
                    if (leftKeyPress) {
                        connection.startSession(contact);
                        String msg = ResourceLoader.getString(100);
                        alert = new MessagePanel(form, msg, msg, 15000);
                        alert.setActive(true);
                        return;
                    }
                } else if (mode == 9) {
                    // Right accepts the incoming request and opens the chat screen.
                    if (rightKeyPress) {
                        connection.acceptPending();
                        pendingMode = 7;
                        return;
                    }
                } else if (mode == 7) {
                    // handling sending messages
                    if (contact.available && pendingChatText == null && (name.equals("chat_send_message") || rightKeyPress)) {
                        String text = chatScreen.getText();
                        connection.sendText(contact, text);
                        pendingChatText = text;
                        chatScreen.clearText();
                        chatScreen.focusInput();
                        chatScreen.setFocused(true);
                    }
                    if (leftKeyPress) {
                        confirmAlert = new MessagePanel(form, ResourceLoader.getString(21), ResourceLoader.getString(22), 0);
                        confirmAlert.setActive(true);
                        form.setLeftKeyText(ResourceLoader.getString(1));
                        form.setRightKeyText(ResourceLoader.getString(0));
                        return;
                    }
                } else if (mode == 12) {
                    if (rightKeyPress) {
                        popMode();
                        return;
                    }
                    // Left zeroes the level, status and attempt counters, then forces a rebuild of
                    // mode 12 to show the new values.
                    if (leftKeyPress) {
                        account.setLevel(0);
                        account.setStatus(0);
                        account.resetAttempts();
                        mode = -1;
                        pendingMode = 12;
                        return;
                    }
                } else if (mode == 17) {
                    if (rightKeyPress) {
                        popMode();
                        return;
                    }
                    if (name.equals("button_pressed")) {
                        ImageButton button = (ImageButton) event.source;
                        if (button.getText().compareTo(ResourceLoader.getString(69)) == 0) {
                            // String 69 goes to the profile reload, mode 22, and string 70 to the
                            // update check, mode 23. Any other button is ignored.
                            pendingReply = true;
                            pendingMode = 22;
                            return;
                        }
                        if (button.getText().compareTo(ResourceLoader.getString(70)) == 0) {
                            pendingMode = 23;
                        }
                        return;
                    }
                } else if (mode == 15) {
                    if (rightKeyPress) {
                        // Right key per failed request: 153 and 155 exit, 156 goes to main, 157 to
                        // the stored list, 158 to the update menu. Left key retries: 153 goes to
                        // login, 155 to loading mode 21, 156 to mode 22, 157 resends the cards at
                        // once, and 158 goes to mode 23.
                        if (failedRequest == 153) {
                            pendingMode = 99;
                            return;
                        }
                        if (failedRequest == 155) {
                            pendingMode = 99;
                            return;
                        }
                        if (failedRequest == 156) {
                            pendingMode = 1;
                            return;
                        }
                        if (failedRequest == 157) {
                            pendingMode = 3;
                            return;
                        }
                        if (failedRequest == 158) {
                            pendingMode = 17;
                            return;
                        }
                    } else if (leftKeyPress) {
                        if (failedRequest == 153) {
                            pendingMode = 10;
                            return;
                        }
                        if (failedRequest == 155) {
                            pendingMode = 21;
                            return;
                        }
                        if (failedRequest == 156) {
                            pendingMode = 22;
                            return;
                        }
                        if (failedRequest == 157) {
                            mode = -1;
                            sendMeetCards();
                            return;
                        }
                        if (failedRequest == 158) {
                            pendingMode = 23;
                        }
                    }
                    return;
                }
            } else if (splash != null && name.equals("splash_timeout")) {
                splash.restart();
                return;
            }
        } else {
            // Modes 19 and 25: right exits and left reloads the resources through mode 21.
            if (rightKeyPress) {
                pendingMode = 99;
                return;
            }
            if (leftKeyPress) {
                pendingMode = 21;
                return;
            }
        }
    }

    /**
     * Receives parsed XML passed back from onData. Action 0 is the account document. Result 1
     * replaces the account, keeps the old level and status, and starts fetching the account's
     * URLs; with no URLs, nothing further is queued. Action 1 is a profile document: each reply
     * moves to the next URL, and after the last one the loading ends.
     */
    public final void onResult(int actionCode, int resultCode, Object data) {
        switch (actionCode) {
        case 0: {
            switch (resultCode) {
            case 0: {
                showError("Xml parsing", "Xml file corrupted !");
                break;
            }
            case 1: {
                int lastLevel = 0;
                int lastStatus = 0;
                if (account != null) {
                    lastLevel = account.getLevel();
                    lastStatus = account.getStatus();
                }
                account = (UserAccount) data;
                account.setLevel(lastLevel);
                account.setStatus(lastStatus);
                resourceIndex = 0;
                // With three URLs, index 0 is fetched here. Each profile reply increments the
                // index, and after the third reply the index is 3, equal to the count, so loading
                // finishes.
                if (resourceIndex < account.getUrlCount()) {
                    pendingUrl = account.getUrl(resourceIndex);
                    resourceLoadPending = true;
                    return;
                }
                break;
            }
            default:
                break;
            }
            return;
        }
        case 1: {
            switch (resultCode) {
            case 0: {
                // Result 0 is a profile document that lacked a name, card or type. It is skipped
                // without being stored, and loading goes on.
                resourceIndex++;
                if (resourceIndex < account.getUrlCount()) {
                    pendingUrl = account.getUrl(resourceIndex);
                    resourceLoadPending = true;
                    return;
                }
                if (resourcesRefreshed) {
                    account.saveUser();
                }
                advanceResource();
                return;
            }

            case 1: {
                BehaviourRecord co = (BehaviourRecord) data;
                account.addProfile(co);
                resourceIndex++;
                if (resourceIndex < account.getUrlCount()) {
                    pendingUrl = account.getUrl(resourceIndex);
                    resourceLoadPending = true;
                    return;
                }
                // Profiles are loaded and the enabled mask updated only after the last URL. The
                // account is saved only when a login or request 156 asked for it.
                account.loadProfiles();
                account.updateEnabledMask();
                if (resourcesRefreshed) {
                    account.saveUser();
                }
                advanceResource();
                return;
            }

            default: {
                return;
            }
            }
        }
        default:
            break;
        }
    }

    /**
     * Chooses the screen after loading. On the first run, unless the account is not started and
     * neither warned nor closed, it forces mode 21 to fetch resources (mode -1 makes that rebuild
     * even in 21). Later calls go to warning 20, closed 19 (type 1), trial ended 25 (type 0 with
     * isTrialNearlyEnded(0)), or main mode 1, in that order.
     */
    private void advanceResource() {
        alertShown = false;
        if ((!account.isWarningDue() && !account.isAccountClosed() && account.isAccountNotStarted()) || !firstRun) {
            if (account.isWarningDue()) {
                pendingMode = 20;
                return;
            }
            if (account.getAccountType() == 1 && account.isAccountClosed()) {
                pendingMode = 19;
                return;
            }
            if (account.getAccountType() == 0 && account.isTrialNearlyEnded(0)) {
                pendingMode = 25;
                return;
            }
            pendingMode = 1;
            pendingReply = false;
            return;
        }
        firstRun = false;
        mode = -1;
        pendingMode = 21;
    }

    /**
     * Replaces the screen with an error text without going through setMode. mode becomes 13, which
     * setMode has no case for, and pendingMode is cleared so a queued change does not overwrite
     * the error. The form must already exist.
     */
    private void showError(String title, String msg) {
        form.setLeftKeyText("");
        form.setRightKeyText("");
        form.setTitle(title);
        LinearPanel item = new LinearPanel();
        item.alignCenter();
        item.setSpacing(2);
        TextItemWidget errorText = new TextItemWidget(msg);
        errorText.setFont(BitmapFont.loadFont(125));
        errorText.clearImage();
        errorText.resetStyle();
        errorText.adjustWidth();
        errorText.setPosition(0, (form.getContentHeight() - errorText.getHeight()) / 2);
        item.addChild(errorText);
        form.setPopupMenu(null);
        form.setRoot(item);
        mode = 13;
        pendingMode = -1;
        System.out.println(title);
        System.out.println(msg);
    }

    /**
     * A stored nickname is treated as a known account; the password is not checked here.
     */
    private boolean hasAccount() {
        if (account != null && account.getNickname() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs only once, under a lock on the BluetoothManager instance so two threads cannot both
     * pass the flag test. It opens and closes a client connection and then a server notifier on
     * the service UUID, ignoring any exception from either.
     */
    private static void openBluetooth() {
        synchronized (BluetoothManager.getInstance()) {
            if (bluetoothInitialized) {
                return;
            }

            bluetoothInitialized = true;
            String url = "btspp://000000000000:0;master=false;encrypt=false;authenticate=false";

            try {
                Object connector = Connector.open(url, Connector.READ_WRITE);
                ((StreamConnection) connector).close();
            } catch (Exception ignored) {
            }

            try {
                String currentInstanceURL = "btspp://localhost:" + NorlenorNetwork.SERVICE_UUID.toString()
                                             + ";name=NorleNor";
                Object connector2 = Connector.open(currentInstanceURL);
                ((StreamConnectionNotifier) connector2).close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles HTTP replies by request id. A response code of -1 or 0 drops the splash and opens
     * error mode 15, which uses failedRequest to offer retry or exit. Bodies are decoded as UTF-8,
     * and a failed decode leaves them empty.
     */
    public final void onData(int requestId, int responseCode, byte[] data) {
        if (responseCode == -1) {
            splash = null;
            failedRequest = requestId;
            pendingMode = 15;
            return;
        } else if (responseCode == 0) {
            splash = null;
            failedRequest = requestId;
            pendingMode = 15;
            return;
        } else if (requestId == 157) {

            // fetch the message
            String msg = "";

            try {
                msg = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // "OK" anywhere in the body counts as success. The stored items are cleared and mode
            // is set to -1, so the list is rebuilt empty; mode 3 is queued in both cases.
            final int okIndex = msg.indexOf("OK");
            if (okIndex != -1) {
                alert = new MessagePanel(form,
                                         "",
                                         ResourceLoader.getString(95),
                                         3000);
                alert.setActive(true);
                account.getProfileStore().items.removeAllElements();
                mode = -1;
            } else {
                alert = new MessagePanel(form,
                                         "",
                                         ResourceLoader.getString(96),
                                         6000);
                alert.setActive(true);
            }
            pendingMode = 3;
            return;
        } else if (requestId == 152) {

            String rep = "";

            try {
                rep = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            // Any "false" in the body rejects the login. Otherwise the whole body is stored as the
            // account name before entering main mode.
            if (rep.indexOf("false") != -1) {
                splash = null;
                alert = new MessagePanel(form,
                                         ResourceLoader.getString(31),
                                         ResourceLoader.getString(32),
                                         3000);
                alert.setActive(true);
                return;
            } else {
                account.setName(rep);
                pendingMode = 1;
            }
            return;
        } else if (requestId == 153) {

            String rep = "";

            try {
                rep = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            if (rep.indexOf("false") != -1) {
                splash = null;
                alert = new MessagePanel(form,
                                         ResourceLoader.getString(68),
                                         ResourceLoader.getString(34),
                                         3000);
                alert.setActive(true);
                return;
            } else {
                account.setName(rep);
                // On a valid login the existing splash is restarted with new text and request 155
                // is queued, so loading continues on the same screen.
                splash.restart();
                SplashScreen.setLoadingText(ResourceLoader.getString(48));
                resourcesPending = true;
                return;
            }
        } else if (requestId == 155 || requestId == 156) {
            // Requests 155 and 156 share this parser. The root element decides the result:
            // "resources" gives an account and action 0, "profile" gives a profile record and
            // action 1, and any other root is ignored.
            final ByteArrayInputStream input = new ByteArrayInputStream(data);
            try {

                XmlParser parser = new XmlParser();
                parser.parse(input, "UTF-8");
                parser.next();
                if (parser.eventType == 2) {
                    if (parser.name.equals("resources")) {
                        final AccountParser handler = new AccountParser();
                        UserAccount target = new UserAccount(account.getName(), account.getLanguage());
                        handler.handleEvent(parser, 0, 0, target);
                        // The parsed account is passed on only when isComplete() holds; otherwise
                        // result 0 is sent with no data.
                        if (!target.isComplete()) {
                            target = null;
                        }
                        if (target != null) {
                            callback.value.onResult(0, 1, target);
                            return;
                        }
                        callback.value.onResult(0, 0, null);
                        return;
                    }
                    if (parser.name.equals("profile")) {
                        final ResponseParser handler = new ResponseParser();
                        BehaviourRecord info = new BehaviourRecord();
                        handler.handleEvent(parser, 0, 0, info);
                        boolean complete = false;
                        // A profile counts only with name, card and type all present. A missing
                        // search behaviour becomes the empty string.
                        if (info.name != null && info.card != null && info.type != null) {
                            complete = true;
                        }
                        if (info.searchBehaviour == null) {
                            info.searchBehaviour = "";
                        }
                        if (!complete) {
                            info = null;
                        }
                        if (info != null) {
                            callback.value.onResult(1, 1, info);
                            return;
                        }
                        callback.value.onResult(1, 0, null);
                        return;
                    }
                }
                return;
            } catch (Exception ex) {
                splash = null;
                showError("XML_RESOURCES_ID EXCEPTION", ex.toString());
                return;
            }
        } else if (requestId == 158) {
            String msg = "";
            try {
                msg = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // A trimmed "OK" means no update is needed. The screen returns to mode 17 directly
            // through setMode, then an alert is shown on it. Any other body is kept on the midlet
            // as platformUrl, with platformRequested set, before the app exits.
            if (msg.trim().equals("OK")) {
                splash = null;
                setMode(17);
                alert = new MessagePanel(form, ResourceLoader.getString(70), ResourceLoader.getString(71), 3000);
                alert.setActive(true);
            } else {
                midlet.platformUrl = msg;
                midlet.platformRequested = true;
                pendingMode = 99;
            }
        }
    }

    /**
     * Synchronized, so one tick's sends do not interleave with another. Each flag is cleared
     * before its request starts, which sends each flagged request once. Requests 155 and 156 ask
     * for the same document and differ only in id; 156 also marks the account for saving.
     */
    private synchronized void sendPendingRequests() {
        if (resourcesPending) {
            resourcesPending = false;
            HttpRequestThread.startRequest(155, "http://www.service.example/web/services/api_resources_id.php?id=" + account.getName(), "POST", "", this);
        }
        if (profilePending) {
            profilePending = false;
            resourcesRefreshed = true;
            HttpRequestThread.startRequest(156, "http://www.service.example/web/services/api_resources_id.php?id=" + account.getName(), "POST", "", this);
        }
        if (updatePending) {
            updatePending = false;
            HttpRequestThread.startRequest(158, "http://www.service.example/web/services/api_check_update.php",
                                           "POST",
                                           "command=REQUEST_CHECK_UPDATE&id=" + account.getName() + "&version=" + "1.0.46" + "&target=" + "NOKIA6300",
                                           this);
        }
        // Queued resource URLs are also fetched under id 155, so their replies take the same XML
        // path as the account document. Only this branch resets the wait timer.
        if (resourceLoadPending) {
            HttpRequestThread.startRequest(155, pendingUrl, "POST", "", this);
            resourceLoadPending = false;
            pollStartTime = -1;
        }
    }

    /**
     * Stores the choice in the account and the string loader, then re-reads the cached labels so
     * menus built afterwards use the new language.
     */
    private void selectLanguage(int index) {
        account.setLanguage(index);
        ResourceLoader.setLanguage(index);
        defaultLabel = ResourceLoader.getString(5);
        okLabel = ResourceLoader.getString(3);
        nextLabel = ResourceLoader.getString(8);
        cancelLabel = ResourceLoader.getString(11);
        selectLabel = ResourceLoader.getString(9);
        backLabel = ResourceLoader.getString(4);
        optionLabel = ResourceLoader.getString(6);
    }

    /**
     * Shows a titled network alert for error ids 0 to 4. Ids 1 and 2 also return to the main
     * screen. Unknown ids are handled as id 4.
     */
    public final void onNetworkError(int errorID) {
        String title = ResourceLoader.getString(68);
        String errorMessage = null;
        switch (errorID) {
        case 0: {
            errorMessage = ResourceLoader.getString(106);
            break;
        }

        case 1:
        case 2: {
            errorMessage = ResourceLoader.getString(107);
            pendingMode = 1;
            break;
        }

        case 3: {
            errorMessage = ResourceLoader.getString(108);
            break;
        }

        case 4: {
            errorMessage = ResourceLoader.getString(109);
            break;
        }
        default: {
            onNetworkError(4);
            break;
        }
        }
        alert = new MessagePanel(form, title, errorMessage, 5000);
        alert.setActive(true);
    }

    /**
     * Events 0 and 1 raise the account level and refresh the discovery status line, which exists
     * only once mode 2 has been built. Other ids are reported as network error 4.
     */
    public final void onNetworkEvent(int eventID) {
        switch (eventID) {
        case 0:
        case 1: {
            account.setLevel(account.getLevel() + 1);
            statusText.setText(ResourceLoader.getString(72) + "\n" + connection.getFailureCount());
            return;
        }
        default: {
            onNetworkError(4);
            return;
        }
        }
    }

    /**
     * Chat error 0 means the session ended: the contact screen is entered directly through
     * setMode, and the alert is shown on it. Ids 1 to 3 only show a message.
     */
    public final void onChatError(int errorID) {
        String title = ResourceLoader.getString(116);
        String errorMessage = null;
        switch (errorID) {
        case 0: {
            errorMessage = ResourceLoader.getString(118);
            setMode(4);
            break;
        }

        case 1: {
            errorMessage = ResourceLoader.getString(113);
            break;
        }

        case 2: {
            errorMessage = ResourceLoader.getString(114);
            break;
        }

        case 3: {
            errorMessage = ResourceLoader.getString(105);
            break;
        }
        default: {
            onNetworkError(4);
            break;
        }
        }
        alert = new MessagePanel(form, title, errorMessage, 5000);
        alert.setActive(true);
    }

    /**
     * Events 0 and 1 show an informational alert. Event 2 confirms the last sent text: it is added
     * to the chat under item 0 and sending is allowed again.
     */
    public final void onChatEvent(int eventID) {
        String title = ResourceLoader.getString(115);
        String errorMessage = null;
        switch (eventID) {
        case 0: {
            errorMessage = ResourceLoader.getString(111);
            break;
        }

        case 1: {
            errorMessage = ResourceLoader.getString(112);
            break;
        }

        case 2: {
            chatScreen.renderLines(0, pendingChatText);
            pendingChatText = null;
            break;
        }
        default: {
            onNetworkError(4);
            break;
        }
        }
        if (errorMessage != null) {
            alert = new MessagePanel(form, title, errorMessage, 5000);
            alert.setActive(true);
        }
    }

    /**
     * Called for a newly found contact. Any available previous contact is disconnected first. From
     * modes 1 and 2, whether discovery was running is remembered before it is stopped. The level
     * and status counters go up, and selectedIndex is set to the last stored item. Sound and
     * vibration depend on the account settings, and their failures are ignored.
     */
    public final void setContact(BluetoothPeer device) {
        if (contact != null && contact.available) {
            connection.sendDisconnect(contact);
        }
        contact = device;
        if (mode == 2 || mode == 1) {
            wasChatting = connection.isRunning();
            connection.stopDiscovery();
        }
        pendingMode = 5;
        account.setLevel(account.getLevel() + 1);
        account.setStatus(account.getStatus() + 1);
        selectedIndex = account.getProfileStore().items.size() - 1;
        try {
            if (account.isNotificationsEnabled()) {
                if (ImageResources.soundPlayer != null) {
                    ImageResources.soundPlayer.play();
                }
            }
            if (account.isPushEnabled()) {
                MediaPlayer.vibrate();
            }
        } catch (Exception e) {
        }
    }

    public final UserAccount getAccount() {
        return account;
    }

    /**
     * An incoming chat request interrupts discovery. It remembers whether discovery was running so
     * that popMode can return to mode 2 or 1, then opens prompt mode 9.
     */
    public final void suspendChat() {
        if (mode == 2 || mode == 1) {
            wasChatting = connection.isRunning();
            connection.stopDiscovery();
        }
        pendingMode = 9;
    }

    /**
     * A null peer is reported as network error 4. Otherwise the peer is marked available, becomes
     * the contact and the chat screen is queued.
     */
    public final void startChat(BluetoothPeer peer) {
        if (peer != null) {
            peer.available = true;
            contact = peer;
            pendingMode = 7;
        } else {
            onNetworkError(4);
        }
    }

    /**
     * Incoming text from the contact. The chat item is found by the contact's address, and one is
     * added with the contact's name the first time that address speaks.
     */
    public final void addChatLine(String text) {
        int index = chatScreen.indexOfItem(contact.address);
        if (index < 0) {
            index = chatScreen.addLinkItem(contact.name, contact.address);
        }
        chatScreen.renderLines(index, text.trim());
    }

    /**
     * Closes any open confirm dialog, because it belongs to the chat being left, then shows the
     * contact screen with a session-ended alert.
     */
    public final void onSessionLost() {
        if (confirmAlert != null) {
            confirmAlert.setActive(false);
        }
        confirmAlert = null;
        setMode(4);
        String title = ResourceLoader.getString(115);
        String errorMessage = ResourceLoader.getString(118);
        alert = new MessagePanel(form, title, errorMessage, 5000);
        alert.setActive(true);
    }

    /**
     * Sends every stored item as three parallel colon-separated lists. For two items with
     * addresses "A;x" and "B;y" and timestamps 10 and 20, profils is "A:B" and dates is "10:20".
     * Each address and each matching card must contain ";", or substring throws.
     */
    private void sendMeetCards() {
        StringBuffer items = new StringBuffer();
        StringBuffer dates = new StringBuffer();
        StringBuffer lifes = new StringBuffer();

        for (int i = 0; i < account.getProfileStore().items.size(); i++) {
            final RecordStoreUtil item = account.getProfileStore().getItem(i);

            String contactInfo = item.address;
            int typesDelimeter = contactInfo.indexOf(";");
            // separate entries after the first one
            if (items.length() > 0) {
                items.append(":");
                dates.append(":");
                lifes.append(":");
            }

            // add the code of each own profile matching the card's label
            for (int j = 0; j < account.getProfileCount(); j++) {
                // Appends the card prefix of every own profile whose name equals the item's label,
                // so one slot can hold none or several codes.
                BehaviourRecord lv = account.getProfile(j);

                if (lv.name.equals(item.label)) {
                    final int labelEnd = lv.card.indexOf(";");
                    lifes.append(lv.card.substring(0, labelEnd));
                }
            }

            // add profile name
            items.append(contactInfo.substring(0, typesDelimeter));

            // add date
            dates.append(item.timestamp.getTime());
        }

        // The lists are joined into the form body of request 157, whose reply onData checks for
        // "OK".
        String params = "id=" + account.getName() + "&profils=" + items + "&dates=" + dates + "&mesprofils=" + lifes;
        HttpRequestThread.startRequest(157,
                                       "http://www.service.example/web/services/api_send_meetcards.php", "POST", params, this);
    }

    /**
     * A form value as application/x-www-form-urlencoded: its UTF-8 bytes, each one that is not a
     * letter or a digit as %xx.
     */
    private static String urlEncode(String value) {
        StringBuffer encoded = new StringBuffer();
        try {
            // Works on UTF-8 bytes, so a character outside ASCII becomes several %xx groups. An
            // empty value gives an empty result.
            byte[] bytes = value.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                char c = (char) (bytes[i] & 0xff);
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                    encoded.append(c);
                } else {
                    // OR-ing 0x100 forces three hex digits, and the first is dropped, giving two
                    // lowercase digits: a space (0x20) becomes "120" and then "%20".
                    encoded.append('%').append(Integer.toHexString(0x100 | c).substring(1));
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return encoded.toString();
    }

}
