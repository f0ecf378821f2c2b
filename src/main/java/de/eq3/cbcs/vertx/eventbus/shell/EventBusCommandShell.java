/*
 * A Swing window that works as a typed command console: it turns lines typed after the "CS:>"
 * prompt into requests sent through EventBusLowLevelAPI, and it shows notifications that arrive on
 * the Vert.x event bus. Input flows from InteractionTextAreaKeyListener to handleEnter and then to
 * parseAndExecuteCommand, which splits the line into tokens, may ask for more input through
 * JOptionPane dialogs, and calls one lowLevelAPI method per request. A notification handler on the
 * "backend.notification.hmip" address appends each message to the lower text area; when a message
 * is a device list, it refills deviceIDs, which most device commands then offer in a dropdown. The
 * access point id, the device list, the command history and the tokens of the current line are
 * fields shared by these paths. A Vertx instance must be set before initializeUI runs, and most
 * commands need "ap" (or the configured property) to be set first, and often "ldev", before they
 * send anything.
 */
package de.eq3.cbcs.vertx.eventbus.shell;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.BackendNotificationLogWriter;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * The frame holds two text areas in a vertical split: an editable console above and a read-only
 * notification log below, with an auto-scroll checkbox over the log.
 */
public class EventBusCommandShell extends JFrame {

    /**
     * A single shared gray painter, used by the mouse listener to mark selected console text so
     * the marking stays visible after the selection moves.
     */
    public final static Highlighter.HighlightPainter colorHighlighter = new DefaultHighlighter.DefaultHighlightPainter(Color.GRAY);
    /**
     * Reads two uppercase letters, two hex digits and "SG", then captures 24 hex digits as group
     * 1, then "DLK", then captures 32 hex digits as group 2; inc, incmaster and del use group 1 as
     * the device SGTIN, and inc uses group 2 as a hex key.
     */
    private static final String REGULAR_EXPRESSION = "^[A-Z]{2}[0-9A-F]{2}SG([0-9A-F]{24})DLK([0-9A-F]{32})";
    /**
     * Compiled once per shell instance from the constant above and reused by every match in
     * parseAndExecuteCommand.
     */
    private final Pattern PATTERN = Pattern.compile(REGULAR_EXPRESSION);
    private static final long serialVersionUID = -1266259061851116677L;
    @SuppressWarnings("unused")
    private static final String NEWLINE = "\n";
    @SuppressWarnings("unused")
    private static final String TITLE = "Cloud Ready RFD - Command Shell";
    @SuppressWarnings("serial")
    final JPopupMenu rightMouseButtonMenu = new JPopupMenu();
    /**
     * Upper pane where the user types commands; only the text after the last "CS:>" is parsed.
     */
    private JTextArea interactionTextArea;
    /**
     * Lower pane; it receives command feedback from parseAndExecuteCommand and every notification
     * text from the event bus handler.
     */
    private JTextArea notificationTextArea;
    /**
     * Each entry is a command name joined to its help text, printed line by line for unknown
     * input; it is built once in initializeUI.
     */
    private ArrayList<String> commandsWithHelp;
    /**
     * Plain command names, in the order used for Tab completion; setupCommandsWithHelp pairs them
     * by index with the help strings.
     */
    private ArrayList<String> commands;
    /**
     * Read by the notification handler to decide whether to move the log caret to the end after
     * each append; the checkbox toggles it.
     */
    private boolean autoScrollToEnd = true;
    /**
     * History of recognized commands, each added as typed (possibly with a trailing newline, which
     * Up/Down strip); unknown input and the empty line fall into the default case and are not
     * recorded.
     */
    private LinkedList<String> usedCommands = new LinkedList<String>();
    /**
     * Index into usedCommands for Up/Down browsing; -1 means no browsing has started since the
     * last Enter.
     */
    private int upDownCounter = -1;
    /**
     * Records whether the last handled arrow was Left, so handleLeft and handleRight can tell when
     * a direction change must replay a key press.
     */
    private boolean lastDirectionWasLeft = false;
    /**
     * Position in nearestSelection for the next Tab; -1 means the next Tab starts a new completion
     * from the current line text.
     */
    private int autoCompletionCyclingCounter = -1;
    /**
     * Candidates for Tab completion, rebuilt on the first Tab after any other typed key.
     */
    private ArrayList<String> nearestSelection = new ArrayList<String>();
    /**
     * Target of most requests; it is null until the property or the "ap" command sets it, and
     * every command that checks it prints a hint instead of sending while it is null.
     */
    private String accessPointID;
    private EventBusLowLevelAPI lowLevelAPI;
    private Vertx vertxInstance;
    /**
     * SGTINs taken from the last device-list notification; device commands turn this into dropdown
     * options and refuse to run while it is empty.
     */
    private ArrayList<String> deviceIDs;
    @SuppressWarnings("unused")
    private String[] parameters;

    /**
     * Builds and shows the whole window immediately, so the given Vertx instance must already be
     * usable.
     */
    public EventBusCommandShell(Vertx vertxInstance) {
        super();
        this.vertxInstance = vertxInstance;
        initializeUI();
    }

    /**
     * Builds nothing; initialize must be called with a Vertx instance before the frame has any
     * content, listeners or event bus consumer.
     */
    public EventBusCommandShell() {
	}

	/**
	 * Second-stage setup for instances made with the no-argument constructor; it sets the field
	 * first because initializeUI reads it.
	 */
	public void initialize(Vertx vertxInstance) {
		this.vertxInstance=vertxInstance;
		initializeUI();
	}

	/**
     * Entry point.
     */
    public static void main(String[] args) {
        // Properties are loaded before the frame is built because initializeUI reads the access
        // point property; the frame then runs on its own after main returns.
        ServiceProperties.init();
        new EventBusCommandShell(Vertx.vertx());
    }

    /**
     * Builds all state and the GUI in one pass: commands and lowLevelAPI first, then both text
     * areas and their listeners, then the event bus consumer, then the layout; the window becomes
     * visible before the global scroll-key change at the end.
     */
    private void initializeUI() {

        // setting up the Look and Feel with a highlighted Cursor to make it easier to see
        UIManager.getLookAndFeelDefaults().put("Cursor.caretForeground", Color.RED);
        // The access point can be preset from this property; a null or empty value leaves
        // accessPointID null, so "ap" must be run first.
        String AP_SGTIN = ServiceProperties.get("Eventbus.Command.Shell.AccessPoint");
        if (AP_SGTIN != null && AP_SGTIN.length() > 0) {
            this.accessPointID = AP_SGTIN;
        }
        setTitle(TITLE);

        // initialize all commands and instantiate the 'lowLevelAPI'
        this.commandsWithHelp = setupCommandsWithHelp();
        // Needs vertxInstance to be set already; both constructors that call initializeUI set it
        // just before.
        lowLevelAPI = new EventBusLowLevelAPI(vertxInstance);
        // Starts empty, so device commands report "No devices" until a device-list notification
        // has been parsed.
        deviceIDs = new ArrayList<>();

        // =======================================
        // ||============GUI STUFF================
        // =======================================

        // notificationTextArea will show all the notifications
        this.notificationTextArea = new JTextArea();
        // Horizontal scrollbar is forced on although line wrap is enabled below, so the bar is
        // shown but normally has nothing to scroll.
        final JScrollPane notificationScrollPane = new JScrollPane(this.notificationTextArea);
        notificationScrollPane.setAutoscrolls(true);
        notificationScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        this.notificationTextArea.setBackground(new Color(255, 255, 255));
        this.notificationTextArea.setFont(new Font("Monospaced", Font.BOLD, 13));
        this.notificationTextArea.setForeground(Color.BLACK);
        this.notificationTextArea.setLineWrap(true);
        this.notificationTextArea.setWrapStyleWord(true);
        this.notificationTextArea.setEditable(false);
        // With ALWAYS_UPDATE the log caret follows every document change, including appends from
        // the event bus thread; the checkbox switches this policy together with autoScrollToEnd.
        final DefaultCaret caret = (DefaultCaret) this.notificationTextArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // interactionTextArea will be the command shell
        this.interactionTextArea = new JTextArea();
        // The prompt is written without a trailing newline so it is the last line; the caret,
        // Backspace, Tab and history logic all assume the last line starts with the four
        // characters "CS:>".
        this.interactionTextArea.setText(TITLE + "\n\nCS:>");
        final JScrollPane interactionScrollPane = new JScrollPane(this.interactionTextArea);
        interactionScrollPane.setAutoscrolls(true);
        interactionScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        this.interactionTextArea.setEditable(true);
        this.interactionTextArea.setBackground(new Color(1, 36, 86));
        this.interactionTextArea.setFont(new Font("Monospaced", Font.BOLD, 13));
        this.interactionTextArea.setSelectedTextColor(Color.RED);
        this.interactionTextArea.setForeground(Color.WHITE);
        this.interactionTextArea.setLineWrap(true);
        this.interactionTextArea.setWrapStyleWord(true);
        this.interactionTextArea.setCaretColor(Color.WHITE);
        // Places the caret right after the prompt so the caret listener keeps the area editable
        // from the start.
        this.interactionTextArea.setCaretPosition(interactionTextArea.getDocument().getLength());

        // disabling certain keys
        disableKeysUpDown(this.interactionTextArea.getInputMap());
        // Up/Down are disabled so they only drive history in keyReleased, and Left/Right start
        // disabled; handleLeft and handleRight enable them only while there is command text to
        // move over.
        disableKeysLeftRight(this.interactionTextArea.getInputMap());
        // Tab is taken away from its default binding so keyTyped can use it for completion;
        // getCurrentLineText also strips tab characters in case one gets through.
        disableTab(this.interactionTextArea.getInputMap());

        // setup the right mouse button menu
        final JMenuItem copyMenuItem = new JMenuItem("Copy");
        final JMenuItem pasteMenuItem = new JMenuItem("Paste");
        final JSeparator seperator = new JSeparator();
        this.rightMouseButtonMenu.add(copyMenuItem);
        this.rightMouseButtonMenu.add(seperator);
        this.rightMouseButtonMenu.add(pasteMenuItem);
        this.rightMouseButtonMenu.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        // hide the right mouse button menu when the focus is lost
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event) {
                // The listener is registered on the whole toolkit, so focus loss in any component
                // of the application hides the popup; the event is matched by its parameter
                // string.
                if (event.paramString().contains("FOCUS_LOST")) {
                    EventBusCommandShell.this.rightMouseButtonMenu.setVisible(false);
                }
            }
        }, AWTEvent.FOCUS_EVENT_MASK);

        // action listener for copy button
        copyMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // you cant copy if nothing was selected
                final String data = EventBusCommandShell.this.interactionTextArea.getSelectedText();
                // getSelectedText returns null when nothing is selected; the clipboard is then
                // left as it was, and only the menu is hidden.
                if (data != null)
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(data),
                            null);
                EventBusCommandShell.this.rightMouseButtonMenu.setVisible(false);
            }
        });

        // action listener for paste button
        pasteMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {

                // Paste always appends to the end of the console text, not at the caret, so pasted
                // text ends up after the prompt of the last line.
                final Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

                @SuppressWarnings("deprecation")
                final Transferable clipboardData = systemClipboard.getContents(null);
                Object data = null;

                // Only plain-string clipboard content is read; other content leaves data null and
                // the paste does nothing but hide the menu.
                if (clipboardData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    try {
                        data = clipboardData.getTransferData(DataFlavor.stringFlavor);
                    } catch (final UnsupportedFlavorException | IOException e1) {
                        e1.printStackTrace();
                    }
                }

                // append the pasted text to the end of the text
                if (data != null) {
                    // An empty flavor list returns early and leaves the popup open.
                    final DataFlavor[] transferDataFlavors = clipboardData.getTransferDataFlavors();
                    if (transferDataFlavors.length == 0)
                        return;

                    // The text is built from the whole current text plus the paste and set back,
                    // which replaces the document rather than inserting into it.
                    final String dataString = data.toString();
                    EventBusCommandShell.this.interactionTextArea.setText(EventBusCommandShell.this.interactionTextArea
                            .getText() + dataString);
                }
                EventBusCommandShell.this.rightMouseButtonMenu.setVisible(false);
            }
        });

        // keep the caret in the command line
        this.interactionTextArea.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(final CaretEvent e) {
                // Blocks edits anywhere before the command line: the editable start is the offset
                // of the last line plus the 4 prompt characters. Example: if the last line starts
                // at offset 100, "CS:>" covers 100 to 103, so a caret at 102 makes the area
                // read-only and a caret at 104 makes it editable again.
                final int numLinesInteractionTextArea = EventBusCommandShell.this.interactionTextArea
                        .getLineCount();
                try {
                    // get the position of the last command in the text file
                    final int startOfCommandLine = EventBusCommandShell.this.interactionTextArea.getLineStartOffset(numLinesInteractionTextArea - 1) + 4;
                    // check if cursor is before "CS:>" and if it is don't let user edit the interactionTextArea
                    if (EventBusCommandShell.this.interactionTextArea.getCaretPosition() < startOfCommandLine)
                        EventBusCommandShell.this.interactionTextArea.setEditable(false);
                    else
                        EventBusCommandShell.this.interactionTextArea.setEditable(true);
                } catch (final BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
        });

        // Mouse handling adds a persistent gray mark on release, clears all marks when the pointer
        // leaves the area, and opens the popup on a right click.
        this.interactionTextArea.addMouseListener(new MouseAdapter() {

            /**
             * this implementation is for highlighting - not selecting text.
             */
            @Override
            public void mouseReleased(final MouseEvent e) {
                try {
                    // Adds a highlight over the current selection range; an empty selection gives
                    // a zero-width highlight, and marks accumulate until mouseExited clears them.
                    EventBusCommandShell.this.interactionTextArea.getHighlighter().addHighlight(
                            EventBusCommandShell.this.interactionTextArea.getSelectionStart(),
                            EventBusCommandShell.this.interactionTextArea.getSelectionEnd(),
                            EventBusCommandShell.colorHighlighter);
                } catch (final BadLocationException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                // Clears every highlight, including those made by earlier releases, each time the
                // pointer leaves the text area.
                EventBusCommandShell.this.interactionTextArea.getHighlighter().removeAllHighlights();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void mouseClicked(final MouseEvent e) {
                // any click hides the menu first
                EventBusCommandShell.this.rightMouseButtonMenu.setVisible(false);
                // check if right mouse button was pressed
                if (e.getButton() == MouseEvent.BUTTON3) {

                    // request for focus
                    if (!EventBusCommandShell.this.interactionTextArea.isFocusOwner())
                        EventBusCommandShell.this.interactionTextArea.requestFocus();

                    // The popup is placed at the screen position of the pointer, not at the click
                    // position relative to the text area, and moved 13 pixels down so it does not
                    // open under the cursor.
                    final Point position = MouseInfo.getPointerInfo().getLocation();
                    // Move yOffset px down
                    final int yOffset = 13;
                    position.translate(0, yOffset);
                    EventBusCommandShell.this.rightMouseButtonMenu.setLocation(position);
                    EventBusCommandShell.this.rightMouseButtonMenu.setVisible(true);
                }
            }
        });

        // Closing the window only disposes it; the event bus consumer registered below is not
        // removed here.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Every message sent to this address reaches the handler from getNotificationHandler,
        // which fills the log and refreshes deviceIDs.
        this.vertxInstance.eventBus().consumer("backend.notification.hmip", getNotificationHandler());

        // add key listener to the interactionTextArea
        this.interactionTextArea.addKeyListener(new InteractionTextAreaKeyListener());

        // Starts checked to match the initial ALWAYS_UPDATE policy and autoScrollToEnd = true.
        final JCheckBox autoScrollToEndCheck = new JCheckBox("auto scroll to end", true);
        autoScrollToEndCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (autoScrollToEndCheck.isSelected()) {
                    // Restores caret-follows-document scrolling and the handler's explicit jump to
                    // the end; the log records the switch.
                    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                    EventBusCommandShell.this.notificationTextArea.append("/enabled auto scrolling/\n");
                    EventBusCommandShell.this.autoScrollToEnd = true;
                } else {
                    // UPDATE_WHEN_ON_EDT only moves the caret for changes made on the Swing event
                    // thread, and clearing autoScrollToEnd stops the handler's jump, so the log
                    // keeps its scroll position for event bus appends.
                    caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
                    EventBusCommandShell.this.notificationTextArea.append("/disabled auto scrolling/\n");
                    EventBusCommandShell.this.autoScrollToEnd = false;
                }
            }
        });

        // The checkbox sits above the notification log in a BorderLayout; the log takes the
        // remaining space.
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(notificationScrollPane, BorderLayout.CENTER);
        panel.add(autoScrollToEndCheck, BorderLayout.NORTH);

        // Console on top, panel with checkbox and log below.
        final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, interactionScrollPane, panel);
        // The divider is placed 480 pixels from the top.
        splitPane.setDividerLocation(480);

        // draw the GUI
        getContentPane().add(splitPane);
        pack();
        // The fixed size set after pack() overrides the packed size; the null argument below
        // centers the window on the screen.
        setSize(new Dimension(1020, 780));
        setLocationRelativeTo(null);
        // The window is shown here, before the global key change below runs.
        setVisible(true);



        // disables UP/DOWN keyPressed/released everywhere
        final InputMap scrollPaneInputMap = (InputMap) UIManager.getDefaults().get("ScrollPane.ancestorInputMap");
        // This edits the shared look-and-feel default input map for scroll panes, so plain Up and
        // Down do nothing in every scroll pane that uses it, not only in this window; both
        // keystrokes are bound to empty actions.
        scrollPaneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
            }
        });
        scrollPaneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
            }
        });
    }

    /**
     * Rebuilds deviceIDs from a device-list log text. The text is cut at each "device"; the part
     * before the first occurrence is dropped, and from each remaining fragment the 24 characters
     * after "id:" are taken. Example: a fragment " id:ABC… (24 chars) type…" yields those 24
     * characters.
     */
    protected void parseDevices(final String logInfo) {
        // Every occurrence of "device" starts a new fragment, so a word such as "devices" inside a
        // fragment also splits it.
        final String[] split = logInfo.split("device");
        // Index 0 holds the text before the first "device" and is skipped.
        final String[] fragments = Arrays.copyOfRange(split, 1, split.length);
        // With no "device" in the text, the old list is kept rather than cleared.
        if (fragments.length > 0){
            deviceIDs = new ArrayList<>();
            for (final String fragment : fragments) {
                // If "id:" is missing, indexOf returns -1 and the substring below starts at index
                // 2 of the fragment.
                final int idIndex = fragment.indexOf("id:");
                // A fragment with fewer than 24 characters after "id:" makes substring throw
                // StringIndexOutOfBoundsException, and the list built so far is left partly
                // filled.
                final String serNo = fragment.substring(idIndex + 3, idIndex + 3 + 24);
                deviceIDs.add(serNo);
            }
        }
    }

    /**
     * Returns the event bus handler; one log writer is created per handler and reused for every
     * message it receives.
     */
    private Handler<Message<JsonObject>> getNotificationHandler() {
        return new Handler<Message<JsonObject>>() {
            // Constructed once with the flag true and shared by all notifications this handler
            // formats.
            BackendNotificationLogWriter logWriter = new BackendNotificationLogWriter(true);

            @Override
            public void handle(final Message<JsonObject> message) {
                // Two-step decoding: a base DTO is filled from the body only to learn the
                // notification type, then the type supplies the specific DTO class, which is
                // filled again from the same body.
                INotificationDTO notificationDTO = new BaseNotificationDTO();
                notificationDTO.init(message.body());
                notificationDTO = notificationDTO.getNotificationType().getNotificationDTO();
                notificationDTO.init(message.body());
                // getText formats the typed DTO; this is the text appended and searched for the
                // device-list marker.
                final String logInfo = this.logWriter.getText(notificationDTO);
                EventBusCommandShell.this.notificationTextArea.append(logInfo + EventBusCommandShell.NEWLINE);

                // Only messages whose text contains "RESPONSE_DEVICE_LIST" replace deviceIDs; the
                // caret jump that follows runs only while auto-scroll is on.
                if (logInfo.contains("RESPONSE_DEVICE_LIST"))
                    parseDevices(logInfo);

                // scroll to the end of notificationTextArea
                if (EventBusCommandShell.this.autoScrollToEnd)
                    EventBusCommandShell.this.notificationTextArea
                            .setCaretPosition(EventBusCommandShell.this.notificationTextArea.getText().length());
            }
        };
    }

    /**
     * Binding a keystroke to "none" overrides the inherited binding in the component's own map, so
     * the key no longer moves the caret.
     */
    private void disableKeysUpDown(final InputMap inputMap) {
        final String[] keys = {"UP", "DOWN"};
        for (final String key : keys)
            inputMap.put(KeyStroke.getKeyStroke(key), "none");
    }

    /**
     * Same override for Left and Right; enableKeysLeftRight removes these entries to let the
     * inherited bindings apply again.
     */
    private void disableKeysLeftRight(final InputMap inputMap) {
        final String[] keys = {"LEFT", "RIGHT"};
        for (final String key : keys)
            inputMap.put(KeyStroke.getKeyStroke(key), "none");
    }

    /**
     * Overrides the Tab binding so the key does not move focus or act through its default binding;
     * completion is handled in keyTyped.
     */
    private void disableTab(final InputMap inputMap) {
        inputMap.put(KeyStroke.getKeyStroke("TAB"), "none");
    }

    /**
     * Fills the commands field and returns it; the order here drives both the help listing and the
     * Tab cycling order, and "Quit"/"Exit" are handled by parseAndExecuteCommand but are not
     * listed.
     */
    private ArrayList<String> setupCommands() {
        this.commands = new ArrayList<String>();
        this.commands.add("lap");
        this.commands.add("ap");
        this.commands.add("ldev");
        this.commands.add("del");
        this.commands.add("inc");
        this.commands.add("incmaster");
        this.commands.add("incall");
        this.commands.add("stop");
        this.commands.add("link");
        this.commands.add("unlink");
        this.commands.add("linkc");
        this.commands.add("unlinkc");
        this.commands.add("llink");
        this.commands.add("valset");
        this.commands.add("valsetdeviant");
        this.commands.add("valget");
        this.commands.add("valask");
        this.commands.add("serviceask");
        this.commands.add("confset");
        this.commands.add("confget");
        this.commands.add("confask");
        this.commands.add("devrestore");
        this.commands.add("devclone");
        this.commands.add("linkask");
        this.commands.add("linkconfset");
        this.commands.add("linkconfget");
        this.commands.add("linkconfask");
        this.commands.add("update");
        this.commands.add("updateCancelPending");
        this.commands.add("resetAPCopro");
        this.commands.add("getDefaultIP");
        this.commands.add("readdLinkPartner");
        this.commands.add("updateAP");
        this.commands.add("loadFirmware");
        this.commands.add("routingask");
        this.commands.add("groupLink");
        this.commands.add("apexchange");
        this.commands.add("apload");
        this.commands.add("blacklist");
        this.commands.add("unblacklist");
        return this.commands;
    }

    /**
     * Help texts in the same order as setupCommands; most start with padding so that the command
     * name plus padding puts the dash in one column, e.g. "lap" (3 characters) plus 14 spaces.
     * Both lists currently hold 40 entries.
     */
    private ArrayList<String> setupCommandsHelp() {
        final ArrayList<String> commandsHelp = new ArrayList<String>();
        commandsHelp.add("              - List all Access Points");
        commandsHelp.add("               - Set Access Point [SGTIN]");
        commandsHelp.add("             - List All Devices ");
        commandsHelp.add("              - Delete Device [DEVICE_SGTIN] [force]");
        commandsHelp.add("              - Start Inclusion Mode [DEVICE_SGTIN]");
        commandsHelp.add("        - Start Inclusion Mode [DEVICE_SGTIN or QR_CODE]");
        commandsHelp.add("           - Start Inclusion Mode for all devices");
        commandsHelp.add("             - Stop Inclusion mode");
        commandsHelp.add("             - Create Link");
        commandsHelp.add("           - Remove Link");
        commandsHelp.add("            - Create Link to central device");
        commandsHelp.add("          - Remove Link to central device");
        commandsHelp.add("            - List Device Channel Links");
        commandsHelp.add("           - Set Value");
        commandsHelp.add("    - Set Value with a deviant radio address");
        commandsHelp.add("           - Get Value");
        commandsHelp.add("           - Ask Value");
        commandsHelp.add("       - Request the service parameter");
        commandsHelp.add("          - Set Config");
        commandsHelp.add("          - Get Config");
        commandsHelp.add("          - Ask Config from device");
        commandsHelp.add("       - Restore Device configuration");
        commandsHelp.add("         - Clone Device configuration");
        commandsHelp.add("          - Ask Device Channel Links");
        commandsHelp.add("      - Set Link Config");
        commandsHelp.add("      - Get Link Config");
        commandsHelp.add("      - Ask Link Config from device");
        commandsHelp.add("           - Perform firmware update");
        commandsHelp.add("    - Cancel a pending firmware update");
        commandsHelp.add("     - Perform factory reset of AccessPoint coprocessor.");
        commandsHelp.add("     - Get the default IP of AccessPoint coprocessor.");
        commandsHelp.add(" - Readd all link partner to the AccessPoint coprocessor.");
        commandsHelp.add("\t- perform AccessPoint update");
        commandsHelp.add("\t- Load the firmware of a specific device type if available");
        commandsHelp.add("\t  - Request the routing table");
        commandsHelp.add("\t   - Create several links between multple devices");
        commandsHelp.add("      - Exchange one Access Point [SGTIN] with another");
        commandsHelp.add("          - Load one Access Point from the persistence (and platform if present)");
        commandsHelp.add("      - Add the Access Point to the blacklist");
        commandsHelp.add("    - Remove Access Point from the blacklist");

        return commandsHelp;
    }

    /**
     * Joins name and help by index, so both lists must stay the same length and order; a help list
     * shorter than the command list would make help.get(i) throw, and a longer one would leave
     * extra help unused.
     */
    private ArrayList<String> setupCommandsWithHelp() {
        this.commandsWithHelp = new ArrayList<String>();
        setupCommands();
        // setupCommands has already set this.commands, which the loop below and Tab completion
        // read.
        final ArrayList<String> help = setupCommandsHelp();
        for (int i = 0; i < this.commands.size(); i++)
            this.commandsWithHelp.add(this.commands.get(i) + help.get(i));
        return this.commandsWithHelp;
    }

    /**
     * Parses the text after the last "CS:>" into tokens and dispatches on the first one.
     * Recognized commands are added to usedCommands; dialog cancels return early, and handleEnter
     * then writes the next prompt. Channel numbers go through Integer.parseInt, whose
     * NumberFormatException handleEnter reports.
     */
    private void parseAndExecuteCommand() {

        // get the command text from the command line, remove the leading String CS:>
        final int startPos = this.interactionTextArea.getText().lastIndexOf("CS:>") + 4;
        // lastIndexOf finds the prompt of the current line, so older lines are ignored. Example:
        // "…\nCS:>ldev\n" gives "ldev\n".
        final String text = this.interactionTextArea.getText().substring(startPos);

        // split the command by space to retrieve the opcode and the parameter(s)
        this.parameters = text.split(" ");
        // split always returns at least one element, so this check always passes; only the last
        // token needs the newline removed. Example: "del X force\n" gives ["del", "X", "force"].
        if (this.parameters.length > 0)
            this.parameters[this.parameters.length - 1] = this.parameters[this.parameters.length - 1].replace("\n", "");
        // An empty line gives [""], and a line starting with a space gives "" as the first token;
        // both reach the default case and print the help list.
        final String opcode = this.parameters[0];

        // check if opcode matched any of the ones supported
        switch (opcode) {
            // Needs no access point; the list comes back as a notification in the lower pane.
            case "lap":
                // add to the command history
                this.usedCommands.add(text);
                // fetch the list of the Access Points
                this.lowLevelAPI.getAllAccessPoints(EventBusLowLevelAPI.nextRequestID());

                this.notificationTextArea.append("Requested list of access points." + "\n");
                break;

            // Any argument of at least 24 characters is stored as the access point without further
            // checks; a shorter one or a missing one only prints the hint.
            case "ap":
                final String value = getValueOne();
                // add to the command history
                this.usedCommands.add(text);
                if (value != null) {
                    if (value.length() < 24)
                        this.notificationTextArea.append("Please pass parameter [SGTIN]" + EventBusCommandShell.NEWLINE);
                    else {
                        this.accessPointID = value;
                        this.notificationTextArea.append("Set Access Point to " + value + EventBusCommandShell.NEWLINE);
                    }
                } else
                    this.notificationTextArea.append("Please pass parameter [SGTIN]" + EventBusCommandShell.NEWLINE);
                break;

            // Starts inclusion for one device: a plain 24-character SGTIN prompts for a key and
            // its number system, while a longer token matching PATTERN supplies both the SGTIN and
            // a hex key.
            case "inc":
                String sgtin = getValueOne();
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set

                boolean qrCode = false;

                // All inclusion branches need an access point; without it only the hint is printed
                // and nothing is sent.
                if (this.accessPointID != null) {
                    // Shorter than 24 characters, or missing, rejects the input before any dialog.
                    if (sgtin == null || sgtin.length() < 24)
                        this.notificationTextArea.append("Please pass parameter [DEVICE_SGTIN]" + EventBusCommandShell.NEWLINE);
                    else {
                        String key = null;
                        EventBusLowLevelAPI.NumberSystem inputMethod = null;
                        // Exactly 24 characters skips the pattern and goes to the dialogs; longer
                        // input that does not match PATTERN keeps the full token as sgtin and also
                        // goes to the dialogs.
                        if (sgtin.length() > 24) {
                            // find() searches within the token, and the leading "^" anchors it to
                            // the token start. Example: a matching token gives sgtin = 24 hex
                            // characters, key = 32 hex characters, number system HEX.
                            final Matcher matcher = this.PATTERN.matcher(getValueOne());
                            if (matcher.find()) {
                                qrCode = true;
                                sgtin = matcher.group(1);
                                key = matcher.group(2);
                                inputMethod = EventBusLowLevelAPI.NumberSystem.HEX;
                            }
                        }

                        // All NumberSystem values are offered as choices, with the first one
                        // preselected.
                        final EventBusLowLevelAPI.NumberSystem[] chooseNumberSystem = EventBusLowLevelAPI.NumberSystem.values();
                        byte[] inclusionKey = EventBusLowLevelAPI.DEFAULT_DEVICE_LOCAL_KEY;
                        // With the key type fixed to LOCALKEY just above, the branch below runs on
                        // every inclusion here, and inclusionKey keeps the default local key only
                        // for number systems the inner switch does not handle.
                        EventBusLowLevelAPI.KeyType typeOfInclusionKey = EventBusLowLevelAPI.KeyType.LOCALKEY;
                        // when true, this will prompt the user for the device key.
                        // false means the default device key will be sent in the inclusion_start notification
                        // to the AP
                        if (typeOfInclusionKey != EventBusLowLevelAPI.KeyType.DEFAULT) {
                            // Only input that did not match the pattern asks the user; cancelling
                            // either dialog returns without sending anything.
                            if (!qrCode) {
                                // The selected value comes back as the NumberSystem object itself,
                                // so it can be cast and switched on directly.
                                inputMethod = (EventBusLowLevelAPI.NumberSystem) JOptionPane.showInputDialog(this, "Value",
                                        "Which Value?", JOptionPane.QUESTION_MESSAGE, null, chooseNumberSystem, chooseNumberSystem[0]);
                                if (inputMethod == null)
                                    return;
                                key = (String) JOptionPane.showInputDialog(this, "Enter Device Key",
                                        "Enter Device Key", JOptionPane.PLAIN_MESSAGE, null, null, "");
                                if (key == null)
                                    return;
                            }

                            // inputMethod is non-null here, set either from the pattern match or
                            // from the first dialog.
                            switch (inputMethod) {
                                case HEX:
                                    inclusionKey = ByteArrayUtils.getBytes(key);
                                    break;
                                case BASE32:
                                    inclusionKey = ByteArrayUtils.convertKeyStringToBytes(key);
                                    break;
                                // Any number system other than HEX and BASE32 leaves the default
                                // local key in place.
                                default:
                                    break;
                            }
                        }
                        // Each request takes a fresh id from nextRequestID; the success line is
                        // written after the call, not after any reply.
                        this.lowLevelAPI.enableInclusionMode(this.accessPointID, sgtin, EventBusLowLevelAPI.nextRequestID(), inclusionKey,
                                typeOfInclusionKey);
                        this.notificationTextArea.append(
                                "Started InclusionMode for Access Point " + this.accessPointID + EventBusCommandShell.NEWLINE);
                    }
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Same SGTIN rules as "inc", but no key is asked for: a null key is sent with the
            // MASTERKEY type.
            case "incmaster":
                sgtin = getValueOne();
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {
                    if (sgtin == null || sgtin.length() < 24)
                        this.notificationTextArea
                                .append("Please pass parameter [DEVICE_SGTIN]" + EventBusCommandShell.NEWLINE);
                    else {
                        // A non-matching long token is passed on unchanged as the SGTIN.
                        if (sgtin.length() > 24) {
                            final Matcher matcher = this.PATTERN.matcher(getValueOne());
                            if (matcher.find())
                                sgtin = matcher.group(1);
                        }
                        this.lowLevelAPI.enableInclusionMode(this.accessPointID, sgtin, EventBusLowLevelAPI.nextRequestID(), null,
                                EventBusLowLevelAPI.KeyType.MASTERKEY);
                        this.notificationTextArea.append(
                                "Started InclusionMode for Access Point " + this.accessPointID + EventBusCommandShell.NEWLINE);
                    }
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Needs the access point; sends the stop request and logs it right away.
            case "stop":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {
                    this.lowLevelAPI.stopInclusionMode(this.accessPointID, EventBusLowLevelAPI.nextRequestID());
                    this.notificationTextArea.append(
                            "Stopped InclusionMode for Access Point " + this.accessPointID + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Both names end the JVM through System.exit; the history entry made just before is
            // lost with it.
            case "Quit":
            case "Exit":
                // add to the command history
                this.usedCommands.add(text);
                System.exit(0);
                break;

            // The reply to this request is what parseDevices reads, so this is the way to fill
            // deviceIDs for the device commands below.
            case "ldev":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {
                    this.lowLevelAPI.getAllDevices(this.accessPointID, EventBusLowLevelAPI.nextRequestID());
                    this.notificationTextArea
                            .append("Fetching all devices for Access Point " + this.accessPointID + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Pattern shared by the device commands: require an access point, require a non-empty
            // deviceIDs, pick the device from a dropdown, then type a channel; cancelling any
            // dialog ends the command without a request.
            case "valget":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {

                    // A snapshot array for the dropdown; a notification that arrives later does
                    // not change the options shown.
                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    // break leaves the switch, so the hint is printed and handleEnter still writes
                    // the prompt.
                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    // The options are the known SGTINs; the initial value "" is not among them.
                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this, "Device SGTIN",
                            "Get Value", JOptionPane.PLAIN_MESSAGE, null, devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Get Value", JOptionPane.PLAIN_MESSAGE, null, null, "");
                    if (channelIndex == null)
                        return;

                    // Parsing happens while the log line is built, so a non-numeric channel throws
                    // before anything is logged or sent.
                    this.notificationTextArea
                            .append("Getting values for channel " + Integer.parseInt(channelIndex) + " of device with SGTIN "
                                    + deviceSGTIN + EventBusCommandShell.NEWLINE);
                    // The channel must be a decimal integer. Other text is reported by handleEnter.
                    this.lowLevelAPI.getValue(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Same flow as "valget", but it calls askValue; the log line is identical.
            case "valask":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this, "Device SGTIN",
                            "Ask Value", JOptionPane.PLAIN_MESSAGE, null, devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Ask Value", JOptionPane.PLAIN_MESSAGE, null, null, "");
                    if (channelIndex == null)
                        return;

                    this.notificationTextArea
                            .append("Getting values for channel " + Integer.parseInt(channelIndex) + " of device with SGTIN "
                                    + deviceSGTIN + EventBusCommandShell.NEWLINE);
                    this.lowLevelAPI.askValue(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;


            // Both names share one flow; opcode decides at the end whether a deviant address is
            // asked for and passed on.
            case "valsetdeviant":
            case "valset":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    // Same device and channel selection as the read commands, followed by the
                    // parameter map dialogs.
                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this, "Device SGTIN",
                            "Set Value", JOptionPane.PLAIN_MESSAGE, null, devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Set Value", JOptionPane.PLAIN_MESSAGE, null, null, "");
                    if (channelIndex == null)
                        return;

                    // Null means the user cancelled; an empty map is returned when "None" is
                    // chosen first, and it is still sent.
                    final Map<String, Object> parameterValue = getParametersFromInput();
                    if (parameterValue == null)
                        return;

                    // The channel is parsed here, after all dialogs, so a bad channel number is
                    // only reported once the values have been entered.
                    if (opcode.equals("valset")) {
                        this.notificationTextArea
                                .append("Setting value for channel " + Integer.parseInt(channelIndex) + " of device with SGTIN "
                                        + deviceSGTIN + " to value/s " + parameterValue + EventBusCommandShell.NEWLINE);
                        this.lowLevelAPI.setValue(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                parameterValue, EventBusLowLevelAPI.nextRequestID());
                    } else {
                        // The address dialog comes with an editable preset; its result is passed
                        // to the overload of setValue that takes an address.
                        final String deviantAddress = (String) JOptionPane.showInputDialog(this,
                                "Deviant Address", "Set Value", JOptionPane.PLAIN_MESSAGE, null, null,
                                "F00005");
                        this.notificationTextArea
                                .append("Setting value for channel " + Integer.parseInt(channelIndex) + " of device with SGTIN "
                                        + deviceSGTIN + " with address " + deviantAddress + " to value/s " + parameterValue
                                        + EventBusCommandShell.NEWLINE);
                        this.lowLevelAPI.setValue(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                parameterValue, EventBusLowLevelAPI.nextRequestID(), deviantAddress);
                    }
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Only a device is chosen, no channel; the dropdown title reuses "Set Value".
            case "serviceask":
                this.usedCommands.add(text);

                // check if Access Point was set
                if (this.accessPointID != null) {

                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this, "Device SGTIN",
                            "Set Value", JOptionPane.PLAIN_MESSAGE, null, devices, "");
                    if (deviceSGTIN == null)
                        return;

                    this.notificationTextArea
                            .append("Request statistic for device with SGTIN " + deviceSGTIN + EventBusCommandShell.NEWLINE);
                    this.lowLevelAPI.askServiceParameter(this.accessPointID,deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;


            // Same flow as "serviceask", but it calls askRoutingTable.
            case "routingask":
                this.usedCommands.add(text);

                // check if Access Point was set
                if (this.accessPointID != null) {

                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this, "Device SGTIN",
                            "Set Value", JOptionPane.PLAIN_MESSAGE, null, devices, "");
                    if (deviceSGTIN == null)
                        return;

                    this.notificationTextArea
                            .append("Request routing tabble for device with SGTIN " + deviceSGTIN + EventBusCommandShell.NEWLINE);
                    this.lowLevelAPI.askRoutingTable(this.accessPointID,deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;
            // With no argument, the device and force mode are chosen in dialogs; with an argument,
            // the SGTIN rules of "inc" apply and an optional third token "force" (any case)
            // selects Force mode.
            case "del":
                // add to the command history
                this.usedCommands.add(text);
                String valueOne = getValueOne();

                // check if Access Point was set
                if (this.accessPointID != null) {

                    // A missing argument opens the device dropdown only if devices are known;
                    // otherwise it only prints a hint.
                    if (valueOne == null) {// help the user with choosing the device

                        final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                        if (devices.length != 0)
                            deleteDeviceDropDown(devices);
                        else
                            this.notificationTextArea
                                    .append("There are no devices to delete! You may call 'ldev' first." + EventBusCommandShell.NEWLINE);

                    } else if (valueOne.length() < 24)
                        this.notificationTextArea.append("Please pass parameter [DEVICE_SGTIN]" + EventBusCommandShell.NEWLINE);
                    else {

                        // A long token matching PATTERN is reduced to its 24-character group; a
                        // non-matching one is used as typed.
                        if (valueOne.length() > 24) {
                            final Matcher matcher = this.PATTERN.matcher(getValueOne());
                            if (matcher.find()) {
                                qrCode = true;
                                valueOne = matcher.group(1);
                            }
                        }

                        // The deleting line is logged before the force check, so "del X other"
                        // logs the delete and then "Wrong arguments" without sending anything.
                        this.notificationTextArea
                                .append("Deleting device with SGTIN " + valueOne + EventBusCommandShell.NEWLINE);
                        // default deleting mode
                        DeviceDeleteMode mode = DeviceDeleteMode.Normal;

                        // check if force mode is requested
                        if (this.parameters.length > 2)
                            if (parameters[2].equalsIgnoreCase("Force"))
                                mode = DeviceDeleteMode.Force;
                            else {
                                // break exits the whole switch, which skips the deleteDevice call
                                // below.
                                this.notificationTextArea.append("Wrong arguments" + EventBusCommandShell.NEWLINE);
                                break;
                            }

                        // Example: "del <24 chars> FORCE" gives mode Force; "del <24 chars>" gives
                        // Normal.
                        this.lowLevelAPI.deleteDevice(this.accessPointID, valueOne, mode,
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Four dialogs in order: first device, partner device, first channel, partner channel;
            // both channels are parsed only in the call below.
            case "link":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    // Both pickers use the same list, so the same device can be chosen as its own
                    // partner.
                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "First Device SGTIN", "Create Link", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String secondDeviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Link Partner SGTIN", "Create Link", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (secondDeviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "First Device Channel", "Create Link", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (channelIndex == null)
                        return;
                    final String secondChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Link Partner Channel", "Create Link", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (secondChannelIndex == null)
                        return;

                    this.notificationTextArea.append("Creating link between device with SGTIN " + deviceSGTIN + " channel "
                            + channelIndex + " and link partner with SGTIN " + secondDeviceSGTIN + " channel "
                            + secondChannelIndex + EventBusCommandShell.NEWLINE);
                    // Parsing inside the argument list means the log line above is already written
                    // when a bad channel number throws.
                    this.lowLevelAPI.createLink(this.accessPointID, deviceSGTIN, secondDeviceSGTIN,
                            Integer.parseInt(channelIndex), Integer.parseInt(secondChannelIndex), EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Links every chosen device to every other chosen device in both directions, then, if
            // JSON is given, sets the link config for each of the same ordered pairs.
            case "groupLink":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    // Sentinel option appended after the SGTINs; picking it ends the selection
                    // loop.
                    String finishedString = "no more";
                    // One extra slot at the end holds the sentinel; the list copy on the next line
                    // is not used.
                    final String[] devices = new String[this.deviceIDs.size() + 1];
                    this.deviceIDs.toArray(new String[this.deviceIDs.size()]);
                    for (int i = 0; i < this.deviceIDs.size(); i++)
                        devices[i] = this.deviceIDs.get(i);
                    // The sentinel is last in the dropdown.
                    devices[this.deviceIDs.size()] = finishedString;

                    // Checked after building the array, so an empty list gives an array holding
                    // only the sentinel, but the command stops here.
                    if (this.deviceIDs.isEmpty()) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    // Picks are collected in order and can repeat; repeats are not removed.
                    final ArrayList<String> groupDevices = new ArrayList<>();
                    boolean finished = false;
                    // The loop ends only when the sentinel is picked; a cancel returns without any
                    // request.
                    while (!finished) {

                        final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                                "Group Device SGTIN", "Create Group Link", JOptionPane.PLAIN_MESSAGE,
                                null, devices, "");
                        if (deviceSGTIN == null)
                            return;

                        if (deviceSGTIN.equals(finishedString))
                            finished = true;
                        else
                            groupDevices.add(deviceSGTIN);

                    }

                    // Fewer than two picks gives no pairs, so the command ends silently.
                    if (groupDevices.size() < 2)
                        return;


                    final String sourceChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Source Device Channel", "Create Group Link", JOptionPane.PLAIN_MESSAGE,
                            null, null, "");
                    if (sourceChannelIndex == null)
                        return;
                    final String targetChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Target Partner Channel", "Create Group Link", JOptionPane.PLAIN_MESSAGE,
                            null, null, "");
                    if (targetChannelIndex == null)
                        return;

                    // Cancelling here does not stop the command; it only skips the config step.
                    // Text that is not valid JSON makes the JsonObject constructor throw.
                    final String linkConfigJson = (String) JOptionPane.showInputDialog(this, "Json",
							"Set Value", JOptionPane.PLAIN_MESSAGE, null, null, "");

					// Stays null when the dialog is cancelled, which skips the config loop below.
					JsonObject jsonValues = null;
					if (linkConfigJson != null)
						jsonValues = new JsonObject(linkConfigJson);
                    // Both channels are parsed before any request, so a bad number sends no link
                    // at all.
                    final int sourceIndex = Integer.parseInt(sourceChannelIndex);
                    final int targetIndex = Integer.parseInt(targetChannelIndex);

                    // Ordered pairs with different SGTINs: picks A, B, C give six links (A→B, A→C,
                    // B→A, B→C, C→A, C→B), n picks give n·(n−1); a repeated pick adds its pairs
                    // again.
                    for (final String sourceSGTIN : groupDevices)
                        for (final String targetSGTIN : groupDevices)
                            if (!sourceSGTIN.equals(targetSGTIN)) {
                                this.notificationTextArea.append("Creating link between device with SGTIN " + sourceSGTIN
                                        + " channel " + sourceChannelIndex + " and link partner with SGTIN " + targetSGTIN + " channel "
                                        + targetChannelIndex + EventBusCommandShell.NEWLINE);
                                this.lowLevelAPI.createLink(this.accessPointID, sourceSGTIN, targetSGTIN,
                                        sourceIndex, targetIndex, EventBusLowLevelAPI.nextRequestID());
                            }

					// Uses the same ordered pairs as the link loop; each pair gets its own request
					// id.
					if (jsonValues != null) {
						for (final String sourceSGTIN : groupDevices)
							for (final String targetSGTIN : groupDevices)
								if (!sourceSGTIN.equals(targetSGTIN)) {

									this.notificationTextArea.append("Setting config for channel " + targetIndex
											+ " of device with SGTIN " + targetSGTIN + " and channel " + sourceIndex
											+ " of device with SGTIN " + sourceSGTIN + " to value/s " + jsonValues
											+ EventBusCommandShell.NEWLINE);

									// The target device and channel come first in the argument
									// order here, and the source second.
									this.lowLevelAPI.setLinkConfig(this.accessPointID, targetSGTIN, targetIndex, sourceSGTIN, sourceIndex,
											jsonValues.getMap(), EventBusLowLevelAPI.nextRequestID());
								}
					}


                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;
            // Mirror of "link" with the same four dialogs; it calls removeLink instead.
            case "unlink":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "First Device SGTIN", "Remove Link", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String secondDeviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Link Partner SGTIN", "Remove Link", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (secondDeviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "First Device Channel", "Remove Link", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (channelIndex == null)
                        return;
                    final String secondChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Link Partner Channel", "Remove Link", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (secondChannelIndex == null)
                        return;

                    this.notificationTextArea.append("Removing link between device with SGTIN " + deviceSGTIN + " channel "
                            + channelIndex + " and link partner with SGTIN " + secondDeviceSGTIN + " channel "
                            + secondChannelIndex + EventBusCommandShell.NEWLINE);
                    this.lowLevelAPI.removeLink(this.accessPointID, deviceSGTIN, secondDeviceSGTIN,
                            Integer.parseInt(channelIndex), Integer.parseInt(secondChannelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Links one device channel to a channel of the central device, so only one SGTIN is
            // chosen.
            case "linkc":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "First Device SGTIN", "Create Link", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "First Device Channel", "Create Link", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (channelIndex == null)
                        return;
                    final String secondChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Central Device Channel", "Create Link", JOptionPane.PLAIN_MESSAGE,
                            null, null, "");
                    if (secondChannelIndex == null)
                        return;

                    this.notificationTextArea.append("Creating link between device with SGTIN " + deviceSGTIN + " channel "
                            + channelIndex + " and central device channel " + secondChannelIndex + EventBusCommandShell.NEWLINE);
                    // Both channels are parsed in the argument list; the log line above is written
                    // before a bad number throws.
                    this.lowLevelAPI.createCentralDeviceLink(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            Integer.parseInt(secondChannelIndex), EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Mirror of "linkc"; it removes the central device link.
            case "unlinkc":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "First Device SGTIN", "Remove Link", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "First Device Channel", "Remove Link", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (channelIndex == null)
                        return;
                    final String secondChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Central Device Channel", "Remove Link", JOptionPane.PLAIN_MESSAGE,
                            null, null, "");
                    if (secondChannelIndex == null)
                        return;

                    this.notificationTextArea.append("Removing link between device with SGTIN " + deviceSGTIN + " channel "
                            + channelIndex + " and central device channel " + secondChannelIndex + EventBusCommandShell.NEWLINE);
                    this.lowLevelAPI.removeCentralDeviceLink(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            Integer.parseInt(secondChannelIndex), EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Device and channel selection, then a getConfig request; the reply appears as a
            // notification.
            case "confget":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Get Config", JOptionPane.PLAIN_MESSAGE, null, devices,
                            "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Get Config", JOptionPane.PLAIN_MESSAGE, null, null,
                            "");
                    if (channelIndex == null)
                        return;

                    this.notificationTextArea
                            .append("Getting config for channel " + Integer.parseInt(channelIndex) + " of device with SGTIN "
                                    + deviceSGTIN + EventBusCommandShell.NEWLINE);
                    this.lowLevelAPI.getConfig(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Same selection as "confget", then the parameter map from getParametersFromInput is
            // sent as the new configuration.
            case "confset":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Set Config", JOptionPane.PLAIN_MESSAGE, null, devices,
                            "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Set Config", JOptionPane.PLAIN_MESSAGE, null, null,
                            "");
                    if (channelIndex == null)
                        return;


                    // A cancel inside the value dialogs ends the command; "None" first sends an
                    // empty map.
                    final Map<String, Object> parameterValue = getParametersFromInput();
                    if (parameterValue == null)
                        return;

                    this.notificationTextArea
                            .append("Setting configuration for channel " + Integer.parseInt(channelIndex) + " of device with SGTIN "
                                    + deviceSGTIN + " to value/s " + parameterValue + "\n");
                    this.lowLevelAPI.setConfig(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            parameterValue, EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Asks the device itself for its configuration; unlike confget, no log line is
            // written.
            case "confask":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Ask Config", JOptionPane.PLAIN_MESSAGE, null, devices,
                            "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Ask Config", JOptionPane.PLAIN_MESSAGE, null, null,
                            "");
                    if (channelIndex == null)
                        return;

                    // No feedback line is written here; only the reply notification shows the
                    // result.
                    this.lowLevelAPI.askConfig(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Device and channel selection, then askLinks; no log line is written.
            case "linkask":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Ask Links", JOptionPane.PLAIN_MESSAGE, null, devices,
                            "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Ask Links", JOptionPane.PLAIN_MESSAGE, null, null,
                            "");
                    if (channelIndex == null)
                        return;

                    this.lowLevelAPI.askLinks(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Four dialogs pick both link ends in the order device, channel, partner device,
            // partner channel, and the parameter map comes last.
            case "linkconfset":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Set Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Set Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (channelIndex == null)
                        return;
                    // Both SGTIN pickers share the same label, so the order of the dialogs tells
                    // which end is being chosen.
                    final String secondDeviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Set Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (secondDeviceSGTIN == null)
                        return;
                    final String secondChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Set Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (secondChannelIndex == null)
                        return;

                    final Map<String, Object> parameterValue = getParametersFromInput();
                    if (parameterValue == null)
                        return;

                    this.notificationTextArea
                            .append("Setting config for channel " + Integer.parseInt(channelIndex)
                                    + " of device with SGTIN " + deviceSGTIN + " and channel "
                                    + Integer.parseInt(secondChannelIndex) + " of device with SGTIN "
                                    + secondDeviceSGTIN + " to value/s " + parameterValue + EventBusCommandShell.NEWLINE);
                    // The arguments follow the dialog order: first end, its channel, second end,
                    // its channel.
                    this.lowLevelAPI.setLinkConfig(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            secondDeviceSGTIN, Integer.parseInt(secondChannelIndex), parameterValue,
                            EventBusLowLevelAPI.nextRequestID());

                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Same four selections as "linkconfset" without a value map, then a getLinkConfig
            // request.
            case "linkconfget":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Get Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Get Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (channelIndex == null)
                        return;
                    final String secondDeviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Get Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (secondDeviceSGTIN == null)
                        return;
                    final String secondChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Get Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (secondChannelIndex == null)
                        return;

                    this.lowLevelAPI.getLinkConfig(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            secondDeviceSGTIN, Integer.parseInt(secondChannelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Same four selections, asking the device for the link configuration.
            case "linkconfask":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Ask Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Ask Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (channelIndex == null)
                        return;
                    final String secondDeviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Ask Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (secondDeviceSGTIN == null)
                        return;
                    final String secondChannelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Ask Link Config", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (secondChannelIndex == null)
                        return;

                    this.lowLevelAPI.askLinkConfig(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            secondDeviceSGTIN, Integer.parseInt(secondChannelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Only the device is chosen; the log text has no trailing newline, so the next log
            // entry continues on the same line.
            case "update":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Update", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;

                    // Appended before the request is sent.
                    this.notificationTextArea.append("start update for device " + deviceSGTIN);
                    this.lowLevelAPI.update(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Same device selection as "update", then an updateCancel request.
            case "updateCancelPending":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Update", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;

                    this.notificationTextArea.append("start update for device " + deviceSGTIN);
                    this.lowLevelAPI.updateCancel(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Needs only the access point; no dialogs are shown.
            case "resetAPCopro":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {
                    this.lowLevelAPI.resetAccessPointCoprocessor(this.accessPointID, EventBusLowLevelAPI.nextRequestID());

                    this.notificationTextArea.append("Command to reset access point coprocessor has been sent." + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;
            // Needs only the access point; the reply arrives as a notification.
            case "getDefaultIP":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {
                    this.lowLevelAPI.getDefaultIpAccessPointCoprocessor(this.accessPointID,
                            EventBusLowLevelAPI.nextRequestID());

                    this.notificationTextArea
                            .append("Command to get access point coprocessor default IP has been sent." + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;
            // Needs only the access point; no dialogs are shown.
            case "readdLinkPartner":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {
                    this.lowLevelAPI.readdLinkPartnerAccessPointCoprocessor(this.accessPointID,
                            EventBusLowLevelAPI.nextRequestID());

                    this.notificationTextArea.append(
                            "Command to readd link partner to access point coprocessor has been sent." + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Starts inclusion for all devices at the access point; unlike "inc", it takes no
            // SGTIN or key.
            case "incall":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {
                    this.lowLevelAPI.enableInclusionModeAllDevices(this.accessPointID, EventBusLowLevelAPI.nextRequestID());

                    this.notificationTextArea.append(
                            "Started InclusionMode for Access Point " + this.accessPointID + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Device and channel selection; here the request is sent before the log line.
            case "devrestore":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    // "devrestore [DEVICE_SGTIN] [CHANNEL_INDEX]"
                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Restore Device", JOptionPane.PLAIN_MESSAGE, null,
                            devices, "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Restore Device", JOptionPane.PLAIN_MESSAGE, null,
                            null, "");
                    if (channelIndex == null)
                        return;

                    // The channel is parsed in this call first, so a bad number throws before the
                    // log line below.
                    this.lowLevelAPI.restoreConfig(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            EventBusLowLevelAPI.nextRequestID());

                    this.notificationTextArea.append("Restoring config for channel " + Integer.parseInt(channelIndex)
                            + " of device with SGTIN " + deviceSGTIN + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Three dialogs: source device, its channel, then the second device; only one channel
            // is passed on.
            case "devclone":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Clone Device", JOptionPane.PLAIN_MESSAGE, null, devices,
                            "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "Clone Device", JOptionPane.PLAIN_MESSAGE, null, null,
                            "");
                    if (channelIndex == null)
                        return;
                    final String secondDeviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "Clone Device", JOptionPane.PLAIN_MESSAGE, null, devices,
                            "");
                    if (secondDeviceSGTIN == null)
                        return;

                    this.lowLevelAPI.cloneConfig(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            secondDeviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Device and channel selection, then getLinks; no log line is written.
            case "llink":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {


                    final String[] devices = this.deviceIDs.toArray(new String[this.deviceIDs.size()]);

                    if (devices.length < 1) {
                        this.notificationTextArea.append("No devices - you may call 'ldev' first" + EventBusCommandShell.NEWLINE);
                        break;
                    }

                    final String deviceSGTIN = (String) JOptionPane.showInputDialog(this,
                            "Device SGTIN", "List Links", JOptionPane.PLAIN_MESSAGE, null, devices,
                            "");
                    if (deviceSGTIN == null)
                        return;
                    final String channelIndex = (String) JOptionPane.showInputDialog(this,
                            "Device Channel", "List Links", JOptionPane.PLAIN_MESSAGE, null, null,
                            "");
                    if (channelIndex == null)
                        return;
                    this.lowLevelAPI.getLinks(this.accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                            EventBusLowLevelAPI.nextRequestID());
                } else
                    this.notificationTextArea.append("Please set an Access Point first" + EventBusCommandShell.NEWLINE);
                break;

            // Needs only the access point; no dialogs are shown.
            case "updateAP":
                // add to the command history
                this.usedCommands.add(text);
                // check if Access Point was set
                if (this.accessPointID != null) {
                    this.lowLevelAPI.updateAP(accessPointID, EventBusLowLevelAPI.nextRequestID());

                    this.notificationTextArea.append("Command to perform access point update. " + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access point first" + EventBusCommandShell.NEWLINE);
                break;
            // Does not check accessPointID; both values are typed and parsed as decimal integers.
            case "loadFirmware":
                // add to the command history
                this.usedCommands.add(text);
                // Empty preset, so confirming without typing gives "" and parseInt throws, which
                // handleEnter reports.
                final String deviceTypeId = (String) JOptionPane.showInputDialog(this, "Device Type ID",
                        "Load Firmware", JOptionPane.PLAIN_MESSAGE, null, null,
                        "");
                if (deviceTypeId == null)
                    return;

                final String manufactuerCode = (String) JOptionPane.showInputDialog(this,
                        "ManufactuerCode", "Load Firmware", JOptionPane.PLAIN_MESSAGE, null, null,
                        "1");
                if (manufactuerCode == null)
                    return;

                // Both strings are parsed only here; no request id is passed and no log line is
                // written.
                this.lowLevelAPI.loadFirmware(Integer.parseInt(deviceTypeId),
                        Integer.parseInt(manufactuerCode));
                break;

            // Does not use accessPointID; both access point ids are typed freely and sent without
            // a length check.
            case "apexchange":
                this.usedCommands.add(text);
                final String apOld = (String) JOptionPane.showInputDialog(this,
                        "Old Access Point", "Set Value", JOptionPane.PLAIN_MESSAGE, null, null, "");
                if (apOld == null)
                    return;

                final String apNew = (String) JOptionPane.showInputDialog(this,
                        "New Access Point", "Set Value", JOptionPane.PLAIN_MESSAGE, null, null, "");
                if (apNew == null)
                    return;

                // The exchange is started with the old and the new id in that order.
                this.lowLevelAPI.accessPointExchangeInit(apOld, apNew, EventBusLowLevelAPI.nextRequestID());
                this.notificationTextArea.append("Command to perform access point exchange init. " + EventBusCommandShell.NEWLINE);
                break;
            // Does not use accessPointID; the typed id is sent as entered.
            case "apload":
                this.usedCommands.add(text);
                final String apId = (String) JOptionPane.showInputDialog(this, "Access Point",
                        "Set Value", JOptionPane.PLAIN_MESSAGE, null, null, "");
                if (apId == null)
                    return;

                this.lowLevelAPI.accessPointLoad(apId, EventBusLowLevelAPI.nextRequestID());
                this.notificationTextArea.append("Command to perform access point exchange init. " + EventBusCommandShell.NEWLINE);
                break;

            // Acts on the current access point only; it prints the hint when none is set.
            case "blacklist":
                this.usedCommands.add(text);
                if (this.accessPointID != null) {
                    this.lowLevelAPI.addAccessPointToBlacklist(this.accessPointID, EventBusLowLevelAPI.nextRequestID());
                    this.notificationTextArea.append("Command to perform access point update. " + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access point first" + EventBusCommandShell.NEWLINE);
                break;

            // Acts on the current access point only; it prints the hint when none is set.
            case "unblacklist":
                this.usedCommands.add(text);
                if (this.accessPointID != null) {
                    this.lowLevelAPI.removeAccessPointFromBlacklist(this.accessPointID, EventBusLowLevelAPI.nextRequestID());
                    this.notificationTextArea.append("Command to perform access point update. " + EventBusCommandShell.NEWLINE);
                } else
                    this.notificationTextArea.append("Please set an Access point first" + EventBusCommandShell.NEWLINE);
                break;

            // Reached for the empty line and any unknown token: a newline and then every "name +
            // help" line are appended to the console itself, so the next prompt follows the help
            // list.
            default:
                this.interactionTextArea.append(EventBusCommandShell.NEWLINE);
                // The order of commandsWithHelp is the order built by setupCommandsWithHelp.
                for (final String command : this.commandsWithHelp)
                    this.interactionTextArea.append(command + EventBusCommandShell.NEWLINE);
                break;
        }
    }

    /**
     * Delete flow for when no SGTIN was typed: pick a device, then answer whether to force.
     * Example: YES gives Force, NO gives Normal, and CANCEL or closing the dialog sends nothing.
     */
    private void deleteDeviceDropDown(final String[] devices) {
        DeviceDeleteMode mode = null;
        // The option index returned below follows this array: 0 for YES, 1 for NO, 2 for CANCEL.
        final String[] options = {"YES", "NO", "CANCEL"};
        final String deviceSGTIN =
                (String) JOptionPane.showInputDialog(this, "SGTIN", "Which device?", JOptionPane.QUESTION_MESSAGE, null,
                        devices, devices[0]);
        if (deviceSGTIN == null)
            return;
        // NO is the preselected option, so pressing Enter on the dialog deletes in Normal mode.
        final int intMode = JOptionPane.showOptionDialog(this, "Enable Force Mode?", "Enable Forse Mode?",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

        // A closed dialog returns a negative index and falls through to the return, like CANCEL.
        if (intMode == 0)
            mode = DeviceDeleteMode.Force;
        else
        if (intMode == 1)
            mode = DeviceDeleteMode.Normal;
        else
            return;

        this.notificationTextArea.append("Deleting device with SGTIN " + deviceSGTIN + EventBusCommandShell.NEWLINE);
        // Uses the current accessPointID, which the caller has already checked to be non-null.
        this.lowLevelAPI.deleteDevice(this.accessPointID, deviceSGTIN, mode,
                EventBusLowLevelAPI.nextRequestID());
    }

    /**
     * Collects name/value pairs in dialogs until "None" is chosen, then returns the map; null
     * means the user cancelled and the caller must send nothing. Example: Integer 5 named "level",
     * then None, gives {level=5}.
     */
    private Map<String, Object> getParametersFromInput() {
        // Index 5, "None", is the preselected entry, so confirming the first dialog at once
        // returns an empty map.
        final String[] choose = {"Integer", "Double", "String", "Boolean", "JSON", "None"};
        final String[] booleanValues = {"true", "false"};

        final Map<String, Object> parameterValue = new HashMap<>();

        // Get different parameters
        while (true) {
            // The loop asks for a type each round; each round adds one entry, except JSON, which
            // can add several.
            final String chooseType = (String) JOptionPane.showInputDialog(this, "Value",
                    "Which Value?", JOptionPane.QUESTION_MESSAGE, null, choose, choose[5]);
            // Cancelling the type dialog discards all pairs collected so far.
            if (chooseType == null)
                return null;

            Object value;
            switch (chooseType) {
                // A cancelled number dialog passes null to parseInt, which throws
                // NumberFormatException; handleEnter then reports it.
                case "Integer":
                    value = Integer.parseInt((String) JOptionPane.showInputDialog(this, "Int Value",
                            "Set Value", JOptionPane.PLAIN_MESSAGE, null, null, ""));
                    break;
                case "Double":
                    value = Double.parseDouble((String) JOptionPane.showInputDialog(this,
                            "Double Value", "Set Value", JOptionPane.PLAIN_MESSAGE, null, null, ""));
                    break;
                // A cancelled string dialog gives null, which the null check below turns into a
                // cancel of the whole input.
                case "String":
                    value = JOptionPane.showInputDialog(this, "String",
                            "Set Value", JOptionPane.PLAIN_MESSAGE, null, null, "");
                    break;
                // parseBoolean never returns null: anything but "true" (any case), including a
                // cancel, becomes false.
                case "Boolean":
                    value = Boolean.parseBoolean((String) JOptionPane.showInputDialog(this,
                            "boolean", "Set Value", JOptionPane.QUESTION_MESSAGE, null, booleanValues,
                            booleanValues[0]));
                    break;
                // The JSON object's keys are merged straight into the map without asking for a
                // name; a later entry with the same key replaces the earlier one.
                case "JSON":
                    final String valueJSON = (String) JOptionPane.showInputDialog(this, "Json",
                            "Set Value", JOptionPane.PLAIN_MESSAGE, null, null, "");
                    if (valueJSON != null) {
                        final JsonObject jsonValues = new JsonObject(valueJSON);
                        // continue skips the name dialog and goes back to the type choice.
                        parameterValue.putAll(jsonValues.getMap());
                        continue;
                    }
                    // A cancelled JSON dialog cancels the whole input, discarding the pairs
                    // collected so far.
                    return null;
                // Only "None" reaches this case, since the other five choices have their own
                // cases.
                default:
                    return parameterValue;
            }

            // Catches the cancelled String dialog; the number and boolean branches produce
            // non-null values or throw.
            if (value == null)
                return null;

            // The name is asked after the value; putting the same name twice keeps only the later
            // value.
            final String paramName = (String) JOptionPane.showInputDialog(this, "Parameter Name",
                    "Set Name", JOptionPane.PLAIN_MESSAGE, null, null, "");

            // HashMap keeps no insertion order, so the order of entries in the logged map can
            // differ from the order they were entered.
            parameterValue.put(paramName, value);
        }

    }

    /**
     * Returns the second token of the current line, or null when only the command was typed; it
     * relies on parameters set earlier in the same parseAndExecuteCommand call.
     */
    private String getValueOne() {
        if (this.parameters.length < 2)
            return null;
        return this.parameters[1];
    }




    /**
     * The prompt is appended after every command, including the branches that return early when a
     * dialog is cancelled and those given a number that is none.
     */
    protected void handleEnter() {
        // Only NumberFormatException is turned into a log line; other exceptions from the command
        // propagate out of the key listener.
        try {
            parseAndExecuteCommand();
        } catch (final NumberFormatException e) {
            this.notificationTextArea.append("Not a number: " + e.getMessage() + EventBusCommandShell.NEWLINE);
        }
        // A new prompt line starts after every command, so the caret and Backspace logic again
        // find "CS:>" at the start of the last line.
        this.interactionTextArea.append("\nCS:>");
        // Resets history browsing, so the next Up starts again from the newest entry.
        this.upDownCounter = -1;
    }

    /**
     * Browses history backwards and wraps around. Example with three entries: Up after Enter gives
     * index 2, then 1, then 0, then 2 again.
     */
    protected void handleUp() throws BadLocationException {
        final int numLinesCommands = this.usedCommands.size();
        // when UP is pressed for the first time or the start of 'usedCommands' is reached, jump to its end
        if (this.upDownCounter <= 0)
            this.upDownCounter = numLinesCommands - 1;
        else
            this.upDownCounter--;

        // With an empty history the index stays -1 and nothing is replaced; the stored text's
        // newline is stripped so the command line stays one line.
        if (numLinesCommands > 0)
            replaceCurrentTextLine(this.usedCommands.get(this.upDownCounter).replace("\n", ""));
    }

    /**
     * Browses history forwards and wraps. Example with three entries: Down after Enter gives 0, 1,
     * 2, 0; after an Up that reached 2, Down wraps to 0.
     */
    protected void handleDown() throws BadLocationException {
        final int numLinesCommands = this.usedCommands.size();
        // when DOWN is pressed for the first time or the end of 'usedCommands' is reached, jump to its start
        if (this.upDownCounter == -1 || this.upDownCounter == numLinesCommands - 1)
            this.upDownCounter = 0;
        else
            this.upDownCounter++;

        // With an empty history the index can move past 0, but no entry is read until Enter resets
        // it.
        if (numLinesCommands > 0)
            replaceCurrentTextLine(this.usedCommands.get(this.upDownCounter).replace("\n", ""));
    }

    /**
     * Runs after the deletion has been applied: if the last line is now four characters or fewer
     * (for example "CS:" after erasing the ">"), it is rewritten as the bare prompt.
     */
    protected void handleBackspace() throws BadLocationException {
        if (isCurrentTextLineEmpty())
            replaceCurrentTextLine("");
    }

    /**
     * Called on key release: while text remains to the right of the caret, Right is enabled; at
     * the end it is disabled again. A synthetic Right press replays a move when the user had gone
     * left before and the caret now sits right after the prompt.
     */
    protected void handleRight() throws BadLocationException {
        // don't do anything if the current line is empty
        if (isCurrentTextLineEmpty())
            return;

        // disable the keys if there is no char on the right still in the command line
        if (isSomethingOnTheRightOfTheCaret()) {
            // Removing the "none" entries lets the inherited caret bindings act on the next press.
            enableKeysLeftRight(this.interactionTextArea.getInputMap());
            // press right key (will only be pressed if there is nothing on the left) and
            // moved last time with left
            if (this.lastDirectionWasLeft && !isSomethingOnTheLeftOfTheCaret())
                try {
                    // The Robot sends a real key press through the system, so it is handled like a
                    // typed arrow by the now-enabled binding.
                    final Robot robot = new Robot();
                    robot.keyPress(KeyEvent.VK_RIGHT);
                } catch (final AWTException e) {
                    e.printStackTrace();
                }
        } else
            disableKeysLeftRight(this.interactionTextArea.getInputMap());
        // Set after every handled Right, including when the line is empty, so the next Left knows
        // the direction changed.
        this.lastDirectionWasLeft = false;
    }

    /**
     * Mirror of handleRight: Left stays enabled while there is text after the prompt and left of
     * the caret, and a synthetic Left press replays a move when the last direction was Right and
     * the caret is at the end.
     */
    protected void handleLeft() throws BadLocationException {
        // don't do anything if the current line is empty
        if (isCurrentTextLineEmpty())
            return;

        // disable the keys if there is no char on the left still in the command line
        if (isSomethingOnTheLeftOfTheCaret()) {
            // Enables both arrows, not just Left, so a following Right press moves the caret too.
            enableKeysLeftRight(this.interactionTextArea.getInputMap());
            // press left key (will only be pressed if there is nothing on the right) and
            // moved last time with right
            if (!this.lastDirectionWasLeft && !isSomethingOnTheRightOfTheCaret())
                try {
                    // A new Robot is created for each replayed press; an AWTException only prints
                    // a stack trace.
                    final Robot robot = new Robot();
                    robot.keyPress(KeyEvent.VK_LEFT);
                } catch (final AWTException e) {
                    e.printStackTrace();
                }
        } else
            disableKeysLeftRight(this.interactionTextArea.getInputMap());
        // Recorded for the next handleRight, which uses it to decide whether to replay its press.
        this.lastDirectionWasLeft = true;
    }

    /**
     * The first Tab after another key collects the commands that start with the current line text;
     * each further Tab shows the next candidate and wraps. Example: "up" gives update,
     * updateCancelPending and updateAP, shown in that order, then update again.
     */
    protected void handleTab() throws BadLocationException {
        // check if user just clicked for the first time
        if (this.autoCompletionCyclingCounter == -1) {
            // Counter 0 makes the first Tab show the first candidate.
            this.autoCompletionCyclingCounter = 0;
            // get the current shell command that user is writing
            final String text = getCurrentLineText();
            // check if user has already started writing something
            if (text != "") {
                // Prefix match is case-sensitive and follows the order of setupCommands, so "link"
                // gives link, linkc, linkask, linkconfset, linkconfget, linkconfask.
                this.nearestSelection = new ArrayList<String>();
                // compare them with all the predefined commands
                for (final String command : this.commands)
                    // if this command starts with the same char add it to the nearestSelection
                    if (command.startsWith(text))
                        this.nearestSelection.add(command);
            }
            // user didn't enter any hint
            else
                this.nearestSelection = this.commands;
        }
        // set text analogous the counter (keep cycling)
        if (this.nearestSelection.size() == 1)
            replaceCurrentTextLine(this.nearestSelection.get(0));
        // make sure that there is something to select
        else
            if (this.nearestSelection.size() == 0)
                return;
            else {
                // Replaces the whole last line with the prompt and the candidate, then advances
                // the counter; after the last candidate it goes back to 0.
                replaceCurrentTextLine(this.nearestSelection.get(this.autoCompletionCyclingCounter));
                // start over again after the last entry

                if (this.autoCompletionCyclingCounter == this.nearestSelection.size() - 1)
                    this.autoCompletionCyclingCounter = 0;
                else
                    this.autoCompletionCyclingCounter++;
            }
    }

    /**
     * Removes only this component's overrides; the inherited Left/Right bindings then move the
     * caret again.
     */
    private void enableKeysLeftRight(final InputMap imap) {
        imap.remove(KeyStroke.getKeyStroke("RIGHT"));
        imap.remove(KeyStroke.getKeyStroke("LEFT"));
    }

    /**
     * The last line has no trailing newline, so its end offset is the document end, and the whole
     * line including the prompt is replaced.
     */
    private void replaceCurrentTextLine(final String command) throws BadLocationException {
        final int numLinesInteractionTextArea = this.interactionTextArea.getLineCount();
        final int start = this.interactionTextArea.getLineStartOffset(numLinesInteractionTextArea - 1);
        final int end = this.interactionTextArea.getLineEndOffset(numLinesInteractionTextArea - 1);
        this.interactionTextArea.replaceRange("CS:>" + command, start, end);
    }

    /**
     * split drops trailing empty strings, so if the text ends with a newline, the last non-empty
     * line is read instead; the prompt and tab characters are then removed.
     */
    private String getCurrentLineText() throws BadLocationException {
        final String[] lines = this.interactionTextArea.getText().split("\n");

        // replace removes every "CS:>" on the line, not only the leading one, and every tab
        // character.
        final String lastLine = lines[lines.length - 1].replace("CS:>", "").replace("\t", "");

        return lastLine;
    }

    /**
     * True when the last line is at most the four prompt characters long, which covers both a bare
     * prompt and a prompt partly erased by Backspace.
     */
    private boolean isCurrentTextLineEmpty() throws BadLocationException {
        final int numLinesInteractionTextArea = this.interactionTextArea.getLineCount();
        final int start = this.interactionTextArea.getLineStartOffset(numLinesInteractionTextArea - 1);
        final int end = this.interactionTextArea.getLineEndOffset(numLinesInteractionTextArea - 1);
        // Example: a last line from 200 to 204 holds only "CS:>", so it counts as empty; "CS:>l"
        // ends at 205 and does not.
        if (end - start <= 4)
            return true;
        return false;
    }

    /**
     * True only when the caret is more than four characters into the last line, that is, past at
     * least one command character after the prompt.
     */
    private boolean isSomethingOnTheLeftOfTheCaret() throws BadLocationException {
        final int numLinesInteractionTextArea = this.interactionTextArea.getLineCount();
        final int start = this.interactionTextArea.getLineStartOffset(numLinesInteractionTextArea - 1);
        final int caretPosition = this.interactionTextArea.getCaretPosition();
        // Example: with the line starting at 200, caret 204 sits right after "CS:>" and reports
        // nothing to the left; caret 205 reports something.
        if (caretPosition - start <= 4)
            return false;
        return true;
    }

    /**
     * Compares against the length of the whole text, so it is true whenever the caret is before
     * the document end; on the last line that means at least one character follows the caret.
     */
    private boolean isSomethingOnTheRightOfTheCaret() {
        if (this.interactionTextArea.getCaretPosition() + 1 <= this.interactionTextArea.getText()
                .length())
            return true;
        return false;
    }

    /**
     * Routes keys to the handlers: typed characters drive Backspace, Enter and Tab, and key
     * releases drive the arrows, which produce no typed characters.
     */
    protected class InteractionTextAreaKeyListener implements KeyListener {

        @Override
        public void keyTyped(final KeyEvent e) {
            // The typed character for Backspace equals VK_BACK_SPACE (8), so the key code constant
            // can be compared with getKeyChar.
            if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE)
                try {
                    EventBusCommandShell.this.handleBackspace();
                } catch (final BadLocationException e1) {
                    e1.printStackTrace();
                }
            // The caret is moved to the end first so the command is read from the last line; the
            // newline inserted by Enter is stripped later by parseAndExecuteCommand.
            if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                EventBusCommandShell.this.interactionTextArea
                        .setCaretPosition(EventBusCommandShell.this.interactionTextArea.getText().length());
                EventBusCommandShell.this.handleEnter();
            }
            // Tab's typed character equals VK_TAB (9); only a Tab continues the current completion
            // cycle.
            if (e.getKeyChar() == KeyEvent.VK_TAB)
                try {
                    EventBusCommandShell.this.handleTab();
                } catch (final BadLocationException e1) {
                    e1.printStackTrace();
                }
            // Any other typed key ends the completion cycle, so the next Tab collects fresh
            // candidates from the edited text.
            if (e.getKeyChar() != KeyEvent.VK_TAB) {
                // we need this to cycle through words in the command shell, after the TAB hint
                EventBusCommandShell.this.autoCompletionCyclingCounter = -1;
            }
        }

        /**
         * Moves the caret to the end on the Enter press, before the text component inserts its
         * line break, so the break is added after the command rather than in the middle of it.
         */
        @Override
        public void keyPressed(final KeyEvent e) {

            // in case there are setting changes we keep the caret always at the end of the text
            if (e.getKeyChar() == KeyEvent.VK_ENTER)
                EventBusCommandShell.this.interactionTextArea
                        .setCaretPosition(EventBusCommandShell.this.interactionTextArea.getText().length());
        }

        /**
         * Arrow keys are handled on release, after the input map has acted (or ignored) the press,
         * so the handlers see the caret's final position.
         */
        @Override
        public void keyReleased(final KeyEvent e) {

            // Up and Down were bound to "none" during setup, so these history handlers are the
            // only effect those keys have in the console.
            if (e.getKeyCode() == KeyEvent.VK_UP)
                try {
                    EventBusCommandShell.this.handleUp();
                } catch (final BadLocationException e1) {
                    e1.printStackTrace();
                }
            if (e.getKeyCode() == KeyEvent.VK_DOWN)
                try {
                    EventBusCommandShell.this.handleDown();
                } catch (final BadLocationException e1) {
                    e1.printStackTrace();
                }
            if (e.getKeyCode() == KeyEvent.VK_LEFT)
                try {
                    EventBusCommandShell.this.handleLeft();
                } catch (final BadLocationException e1) {
                    e1.printStackTrace();
                }
            if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                try {
                    EventBusCommandShell.this.handleRight();
                } catch (final BadLocationException e1) {
                    e1.printStackTrace();
                }
        }
    }
}
