package org.welrano.driver.mouse;

import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.rcp.AutoExit;
import org.welrano.ui.SWTAsyncExecOnce;
import org.welrano.ui.SWTUtilities;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.IEventGrabber;
import org.welrano.ui.hid.IEventGrabber.State;
import org.welrano.ui.hid.IMouseDriver;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.ITarget.IToolOptions;
import org.welrano.ui.hid.ITarget.LinkMode;
import org.welrano.ui.hid.ITarget.SelectionMode;
import org.welrano.ui.hid.ITarget.SuggestedTool;
import org.welrano.ui.hid.ITargetToolDispatcher;
import org.welrano.ui.hid.ITargetToolDispatcher.ToolAction;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.IToolKeyFilter;
import org.welrano.ui.hid.UIVector;
import org.welrano.util.Version;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public final class MouseDriver implements IMouseDriver, Listener, MouseTrackListener, MouseMoveListener, MouseListener,
		KeyListener, FocusListener {

	private HIDTargetManager hidManager;

	/**
	 * Indexed by SWT button number so event.button can be used directly; entry 0 is a placeholder.
	 */
	private final static int[] BUTTON_TO_MASK = { 0, SWT.BUTTON1, SWT.BUTTON2, SWT.BUTTON3, SWT.BUTTON4, SWT.BUTTON5 };

	private final ToolOptions toolOptions = new ToolOptions();

	private IEventGrabber.State state = IEventGrabber.State.TOOL_MOVE;

	// If true, last click has resulted in dragging and up-click not necessary
	// for handling context menu up event
	private boolean dragged = false;

	/**
	 * The mask of pressed keys and modifiers, it is updated by events to filter
	 */
	private int modifierMask;

	/**
	 * buttons that are currently pressed
	 */
	private int buttons;

	private UIVector capture = UIVector.ZERO;

	private boolean wheelActive = false;

	private float wheelY = 0.f;

	private boolean ignoreToolAlternative = false;

	private boolean firstClickAfterFocusGained = false;

	private boolean ignoreMenuDown = false;

	/**
	 * Used to store where the mouse wheel was used. This is needed for nested
	 * compound views
	 */
	private Widget wheelWidget;

	/**
	 * Used by filter to remember whether we filtered a key or not. We use this
	 * to prevent that the release of a key is not filtered if it was not
	 * filtered during key down
	 */
	private int lastFilteredKey = -1;

	private ListenerList<IEventGrabber> eventGrabbers = new ListenerList<IEventGrabber>();

	/**
	 * Stores the control whose context menu is shown in mouseUp. We need this
	 * because the context menu is delayed until mouse up.
	 */
	private Control contextMenuControl;

	public MouseDriver() {
		installFilters();
	}

	/**
	 * Import mouse handler to control.
	 * 
	 * @param control
	 * @param keyOnly
	 *            only install key grabber
	 */
	public void registerControl(Control control, boolean keyOnly) {
		// keyOnly controls get key handling only; unregisterControl removes every listener either
		// way.
		if (!keyOnly) {
			control.addListener(SWT.MouseWheel, this);
			control.addListener(SWT.MouseHorizontalWheel, this);
			control.addMouseListener(this);
			control.addMouseTrackListener(this);
			control.addMouseMoveListener(this);
			control.addFocusListener(this); // we might get rid of this one
		}
		control.addKeyListener(this);
	}

	public void unregisterControl(Control control) {
		control.removeListener(SWT.MouseWheel, this);
		control.removeListener(SWT.MouseHorizontalWheel, this);
		control.removeMouseListener(this);
		control.removeMouseTrackListener(this);
		control.removeMouseMoveListener(this);
		control.removeKeyListener(this);
		control.removeFocusListener(this);
	}

	private void cancelWheel() {
		if (wheelActive && getToolState() == IEventGrabber.State.TOOL_DRAG) {
			// A negative delay cancels the pending wheelEnd timer. It is then run at once so the
			// tool receives End before the next action starts.
			Display.getDefault().timerExec(-1, wheelEnd);
			wheelEnd.run();
		}
		wheelActive = false;
		wheelWidget = null;
	}

	/**
	 * Exclusively dispatch to IEventGrabber, only if none consumes, we handle
	 * the mouse event.
	 */
	public void handleEvent(Event event) {
		if (grab(event)) {
			return;
		}

		// Wheel input is taken only while idle or while a wheel drag is running; a drag started by
		// a mouse button ignores it.
		if (!(isToolState(IEventGrabber.State.TOOL_MOVE) || (wheelActive && isToolState(IEventGrabber.State.TOOL_DRAG)))) {
			return;
		}
		// do *not* handle scroll bar events
		if (event.widget instanceof C3DOnscreen) {
			// scroll bar handles scroll event by swt library; prevent from
			// processing here too
			if (((C3DOnscreen) event.widget).hasScrollbars()) {
				return;
			}
		}

		try {
			setupOptions();
			switch (event.type) {
			case SWT.MouseHorizontalWheel:
				// Horizontal scrolling is interpreted as dolly in X direction
				// (strafing)
				float scaleFactor = -MouseScheme.getWheelConfig().getHorizontalScaleFactor();
				// Horizontal scrolling bypasses the tool state machine and goes straight to camera
				// navigation. The negated factor flips the scroll direction.
				getManager().requestCameraNavigation(this, HIDTargetManager.DEFAULT_TIMEOUT_MS).addToTracking(
						scaleFactor * event.count, 0, false);
				break;
			case SWT.MouseWheel:
				toolOptions.suggestedTool = SuggestedTool.NAV_ZOOM;
				scaleFactor = MouseScheme.getWheelConfig().getVerticalScaleFactor();
				// Set after setupOptions, which resets deltaMouseWheel to zero.
				toolOptions.deltaMouseWheel = event.count * scaleFactor;
				// The first wheel tick starts a synthetic drag. Begin is sent at the real pointer
				// y, which moves the state to TOOL_DRAG, and later ticks are sent as Drag.
				if (!wheelActive) {
					wheelActive = true;
					wheelWidget = event.widget;
					wheelY = event.y;
					setToolState(IEventGrabber.State.TOOL_BEGIN);
					toolOptions.finished = false;
					handleTarget(UIVector.fromSWT(event.x, (int) wheelY), wheelWidget);
				}

				// wheelY is a virtual y that grows by the scaled count per tick. For example,
				// starting at y 100 with a factor of 2, a count of 3 gives 106.
				wheelY += scaleFactor * event.count;
				toolOptions.finished = false;
				handleTarget(UIVector.fromSWT(event.x, (int) wheelY), event.widget);
				// Rescheduling the same runnable restarts the timer, so wheelEnd fires one timeout
				// after the last tick and ends the synthetic drag.
				Display.getDefault().timerExec(HIDTargetManager.DEFAULT_TIMEOUT_MS, wheelEnd);
				break;
			}
		} catch (Throwable e) {
			logHandlerException(e);
		}
	}

	public void mouseEnter(MouseEvent event) {
		if (grab(event, getToolState(), SWT.MouseEnter)) {
			return;
		}

		flushMoves();
		try {
			setupOptions();
			dispatch(event.widget, ToolAction.Enter, UIVector.fromSWT(event.x, event.y));
		} catch (Throwable e) {
			logHandlerException(e);
		}
	}

	public void mouseExit(MouseEvent event) {
		if (grab(event, getToolState(), SWT.MouseExit)) {
			return;
		}

		flushMoves();
		try {
			setupOptions();
			dispatch(event.widget, ToolAction.Exit, UIVector.fromSWT(event.x, event.y));
		} catch (Throwable e) {
			logHandlerException(e);
		}
	}

	public void mouseHover(MouseEvent event) {
		if (grab(event, getToolState(), SWT.MouseHover)) {
			return;
		}
	}

	/**
	 * before a new action, force flush of captured events. Currently, only
	 * events periodically grouped is mouse move events.
	 */
	private void flushMoves() {
		cancelWheel();
		mouseMoveCoalescer.force();
		// Cleared only after the pending move has been forced.
		lastEvent = null;
	}

	/**
	 * short cut for handling mouse move
	 */
	MouseEvent lastEvent;
	/**
	 * Many mouseMove calls collapse into one dispatch of the latest event. It is skipped while the
	 * wheel drives a synthetic drag, whose y must not be replaced by the pointer position.
	 */
	private final SWTAsyncExecOnce mouseMoveCoalescer = new SWTAsyncExecOnce() {
		public void runOnSWTThread() {
			if (!wheelActive) {
				setupOptions();
				toolOptions.finished = false;
				UIVector vector = UIVector.fromSWT(lastEvent.x, lastEvent.y);
				handleTarget(vector, lastEvent.widget);
				capture = vector;
				// Any move while a button is held counts as a drag; blockOrDelayContextMenu reads
				// this on Windows.
				dragged = buttons != 0;
			}
		}
	};

	public void mouseMove(MouseEvent event) {
		if (grab(event, getToolState(), SWT.MouseMove)) {
			return;
		}

		lastEvent = event;
		mouseMoveCoalescer.asyncExec();
	}

	public void mouseDown(MouseEvent event) {
		// A wheel drag still running ends first, so the press starts from TOOL_MOVE.
		cancelWheel();
		// Return if we are not in TOOL_MOVE state, e.g. in case of Drag&Drop
		if (!isToolState(IEventGrabber.State.TOOL_MOVE)) {
			return;
		}

		flushMoves();

		buttons |= BUTTON_TO_MASK[event.button];
		capture = UIVector.fromSWT(event.x, event.y);

		State eventType = null;

		// get current keys
		int keys = buttons | modifierMask;
		MouseScheme scheme = MouseScheme.getScheme();

		toolOptions.suggestedTool = null;

		// Checks run in this order and the first match wins. TOOL is compared against button bits
		// only, ignoring held modifiers.
		if (matchCommand(scheme, MouseScheme.Command.NAVIGATION_TRACK, keys)) {
			toolOptions.suggestedTool = SuggestedTool.NAV_TRACK;
			eventType = IEventGrabber.State.TOOL_BEGIN;
		} else if (matchCommand(scheme, MouseScheme.Command.NAVIGATION_ROTATE, keys)) {
			toolOptions.suggestedTool = SuggestedTool.NAV_ROTATE;
			eventType = IEventGrabber.State.TOOL_BEGIN;
		} else if (matchCommand(scheme, MouseScheme.Command.NAVIGATION_ZOOM, keys)) {
			toolOptions.suggestedTool = SuggestedTool.NAV_ZOOM;
			eventType = IEventGrabber.State.TOOL_BEGIN;
		} else if (matchCommand(scheme, MouseScheme.Command.NAVIGATION_FLY, keys)) {
			toolOptions.suggestedTool = SuggestedTool.NAV_FLY;
			eventType = IEventGrabber.State.TOOL_BEGIN;

		} else if (matchCommand(scheme, MouseScheme.Command.TOOL, keys & SWT.BUTTON_MASK)) {
			eventType = IEventGrabber.State.TOOL_BEGIN;

		}

		// let grabber handle event first, they may consume or filter events
		if (grab(event, eventType, SWT.MouseDown)) {
			return;
		}

		// special cases: context menu on mouse down should be ignored so that
		// context menu pops up on mouse up
		if (ignoreMenuDown) {
			ignoreMenuDown = false;
			// we need to reset the button up because it might get down without
			// a context menu down event
			// on windows, e.g. if you use alt+left/right with dragging on
			// mac/linux
			if (Version.getOS() != Version.OS.WINDOWS) {
				this.buttons &= (~SWT.BUTTON3);
			}
			return;
		}
		if (eventType == null) {
			return;
		}
		setToolState(eventType);

		// Must follow matchCommand so the ignoreToolAlternative flag it set is applied. A count
		// above 1 marks a double click.
		setupOptions(event.count > 1, (char) 0);
		toolOptions.finished = false;
		handleTarget(UIVector.fromSWT(event.x, event.y), event.widget);
		// Reset after dispatching, so an arrow key release stays visible to moves until the next
		// button press.
		toolOptions.wasArrowKey = false;
	}

	public void mouseUp(MouseEvent event) {
		if (grab(event, isToolState(IEventGrabber.State.TOOL_DRAG) ? IEventGrabber.State.TOOL_END : getToolState(), SWT.MouseUp)) {
			return;
		}

		dragged = false;
		flushMoves();

		// flush before changing buttons
		// clear the button that is coming up now
		this.buttons &= ~(SWT.BUTTON_MASK & BUTTON_TO_MASK[event.button]);

		if (isToolState(IEventGrabber.State.TOOL_MOVE)) {
			// we did not start performing tool, so we don't need to stop it
			return;
		}

		// The tool ends with an End at the release position, after which handleTarget returns to
		// TOOL_MOVE. The setToolState below forces TOOL_MOVE for any other state.
		if (isToolState(IEventGrabber.State.TOOL_DRAG)) {
			setToolState(IEventGrabber.State.TOOL_END);
		}

		setupOptions(event.count > 1, (char) 0);
		toolOptions.finished = true;
		handleTarget(UIVector.fromSWT(event.x, event.y), event.widget);
		setToolState(IEventGrabber.State.TOOL_MOVE);

		// a delayed context menu is shown on mouse up
		if (contextMenuControl != null) {
			// The delayed menu is shown only after the tool has received End.
			showContextMenu();
		}
	}

	public void mouseDoubleClick(MouseEvent event) {
		if (grab(event, getToolState(), SWT.MouseDoubleClick)) {
			return;
		}

		flushMoves();
	}

	public void keyPressed(KeyEvent event) {
		// TODO mouse capture in case of drag operations

		if (grab(event, SWT.KeyDown)) {
			return;
		}

		flushMoves();

		setupOptions(false, event.character);

		if (event.character == SWT.CR) {
			dispatch(event.widget, ToolAction.Accept, capture);
		} else if (event.character == SWT.ESC) {
			dispatch(event.widget, ToolAction.Cancel, capture);
		} else if (isToolState(IEventGrabber.State.TOOL_MOVE) || isToolState(IEventGrabber.State.TOOL_DRAG)) {
			toolOptions.finished = false;
			handleTarget(capture, event.widget);
		}
	}

	public void keyReleased(KeyEvent event) {
		if (grab(event, SWT.KeyUp)) {
			return;
		}

		flushMoves();
		// for drag events the Mac uses the arrow keys to constrain mouse
		// movement so we need to issue another move
		// TODO check for drag to check if mouse button is clicked
		if (isToolState(IEventGrabber.State.TOOL_MOVE) || isToolState(IEventGrabber.State.TOOL_DRAG)) {
			setupOptions(false, event.character);
			toolOptions.finished = false;
			handleTarget(capture, event.widget);
		}
		// We check if the key is an arrow key, so warping events can be ignored
		if (event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.ARROW_LEFT || event.keyCode == SWT.ARROW_RIGHT
				|| event.keyCode == SWT.ARROW_UP) {
			toolOptions.wasArrowKey = true;
		}
	}

	public void focusGained(FocusEvent event) {
		// on Windows we need this event to be able to distinguish whether
		// a click in an inactive window was just a window activation click
		// or it can be processed as a view interaction
		firstClickAfterFocusGained = true;
		// Also ends any wheel drag and runs the pending move when focus arrives.
		flushMoves();
	}

	public void focusLost(FocusEvent event) {
		flushMoves();
	}

	private HIDTargetManager getManager() {
		// Resolved lazily on first use, not in the constructor.
		if (hidManager == null) {
			hidManager = HIDTargetManager.getDefault();
		}
		return hidManager;
	}

	boolean matchCommand(MouseScheme scheme, MouseScheme.Command command, int keys) {
		// it is important to know whether tool was *not* active or whether it
		// was active
		// Active alternative involving all other modifiers than TOOL_ALTERNATIVE
		int bits = scheme.getBits(command);
		// If the command does not use the TOOL_ALTERNATIVE bits, they are stripped from keys so
		// the command still matches while that modifier is held. The flag set here is read by the
		// next setupOptions call, so it reflects the last command tested in mouseDown: either the
		// match or TOOL.
		if ((bits & scheme.getBits(MouseScheme.Command.TOOL_ALTERNATIVE)) == 0) {
			keys &= ~scheme.getBits(MouseScheme.Command.TOOL_ALTERNATIVE);
			ignoreToolAlternative = false;
		} else {
			ignoreToolAlternative = true;
		}
		// pending alternative, remember that we are using that for computing
		// active alternative to avoid conflicts
		if (bits == keys) {
			return true;
		}
		return false;
	}

	void setupOptions(boolean doubleClick, char character) {
		// filter for special modifier keys & per-click modifiers
		int modifiers = modifierMask & MouseCommand.ModifierBits.ALL_KEY_MODIFIERS;

		// Figure out the selection modifiers
		toolOptions.selectionMode = SelectionMode.REPLACE;
		MouseScheme scheme = MouseScheme.getScheme();

		if (modifiers == scheme.getBits(MouseScheme.Command.SELECTION_REPLACE)) {
			toolOptions.selectionMode = SelectionMode.REPLACE;
			toolOptions.linkMode = LinkMode.LINK;
		} else if (modifiers == scheme.getBits(MouseScheme.Command.SELECTION_ADD)) {
			toolOptions.selectionMode = SelectionMode.ADD;
			toolOptions.linkMode = LinkMode.NONE;
		} else if (modifiers == scheme.getBits(MouseScheme.Command.SELECTION_INVERT)) {
			toolOptions.selectionMode = SelectionMode.INVERT;
			toolOptions.linkMode = LinkMode.COPY;
		} else if (modifiers == scheme.getBits(MouseScheme.Command.SELECTION_SUBTRACT)) {
			toolOptions.selectionMode = SelectionMode.SUBTRACT;
			toolOptions.linkMode = LinkMode.NONE;
		}

		toolOptions.deltaMouseWheel = 0;

		toolOptions.doubleClick = doubleClick;
		toolOptions.isESC = character == SWT.ESC;

		// Remember and reset so that only first click after gaining focus takes
		// this information into account
		toolOptions.firstClick = firstClickAfterFocusGained;

		// Check whether eventing command contains the bits for alternative
		// (selection) mode
		// in terms that the other tools could be active also
		// (but only selection alternative is used)
		// if there was an active alternative, we have to ignore that
		toolOptions.alternative = ignoreToolAlternative ? false
				: (modifiers & scheme.getBits(MouseScheme.Command.TOOL_ALTERNATIVE)) != 0;
		toolOptions.alternative2 = ignoreToolAlternative ? false
				: (modifiers & scheme.getBits(MouseScheme.Command.TOOL_ALTERNATIVE2)) != 0;
		// Any call consumes the flag, including those for moves and keys, so only the first
		// dispatch after focus sees firstClick true.
		firstClickAfterFocusGained = false;
	}

	void setupOptions() {
		setupOptions(false, (char) 0);
	}

	void handleTarget(UIVector position, Widget widget) {
		try {
			// Begin moves the state to TOOL_DRAG and End moves it back to TOOL_MOVE, each after
			// its dispatch. If dispatch throws, that change is skipped and the error is only
			// logged.
			switch (getToolState()) {
			case TOOL_MOVE:
				dispatch(widget, ToolAction.Move, position);
				break;
			case TOOL_BEGIN:
				dispatch(widget, ToolAction.Begin, position);
				setToolState(IEventGrabber.State.TOOL_DRAG);
				break;
			case TOOL_DRAG:
				dispatch(widget, ToolAction.Drag, position);
				break;

			case TOOL_END:
				dispatch(widget, ToolAction.End, position);
				setToolState(IEventGrabber.State.TOOL_MOVE);
				break;
			default:
				throw new AssertionError("This tool state is prohibited");
			}
		} catch (Throwable e) {
			logHandlerException(e);
		}
	}

	private static void logHandlerException(Throwable e) {
		Activator.getDefault().log.severeNoDialog("Error in mouse handler.", e);
	}

	/**
	 * initializes event and input filters
	 */
	private void installFilters() {
		// These filters apply to every widget of the default display. They are added once per
		// driver instance and are not removed here.
		Display display = Display.getDefault();

		// Block or delay context menu events on the C3D widget
		display.addFilter(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				// Do not apply to Widget
				if (event.widget instanceof C3DOnscreen) {
					if (blockOrDelayContextMenu(event)) {
						event.type = SWT.None;
						event.doit = false;
					}
				}
			}
		});

		// Block drag detection on the C3D widget while a modifier key is held
		display.addFilter(SWT.DragDetect, new Listener() {

			public void handleEvent(Event event) {
				// Do not apply to Widget
				if (event.widget instanceof C3DOnscreen) {
					if ((modifierMask & SWT.MODIFIER_MASK) != 0) {
						event.type = SWT.None;
						event.doit = false;
					}
				}
			}
		});

		// it's a pity; but the key information is too poor when acquiring it
		// when the key grabber is notified; so 'peek' it here.
		Listener inspectModifierMask = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.KeyDown:
					// SWT reports stateMask as it was before this event, so on key down the
					// pressed modifier is added from keyCode and on key up the released one is
					// removed. Otherwise the mask would lag one event behind.
					setModifierMask(event.stateMask | (event.keyCode & SWT.MODIFIER_MASK));
					AutoExit.timeStamp();
					break;
				case SWT.KeyUp:
					setModifierMask(event.stateMask & (~(event.keyCode & SWT.MODIFIER_MASK)));
					AutoExit.timeStamp();
					break;
				case SWT.MouseDown:
				case SWT.MouseUp:
				case SWT.MouseMove:
				case SWT.MouseWheel:
					// Mouse events keep only the modifier bits; pressed buttons are tracked
					// separately in buttons.
					setModifierMask(event.stateMask & SWT.MODIFIER_MASK);
					AutoExit.timeStamp();
					break;
				}
			}
		};

		display.addFilter(SWT.KeyDown, inspectModifierMask);
		display.addFilter(SWT.KeyUp, inspectModifierMask);

		display.addFilter(SWT.MouseDown, inspectModifierMask);
		display.addFilter(SWT.MouseUp, inspectModifierMask);
		display.addFilter(SWT.MouseMove, inspectModifierMask);
		display.addFilter(SWT.MouseWheel, inspectModifierMask);

		Listener keyFilter = new Listener() {
			public void handleEvent(Event event) {
				filterKeyEvent(event);
			}
		};

		// we have to filter early (Traverse filter). Otherwise arrow keys
		// cannot be caught to warp the cursor
		SWTUtilities.prependFilter(display, SWT.Traverse, keyFilter);
		SWTUtilities.prependFilter(display, SWT.KeyDown, keyFilter);
		SWTUtilities.prependFilter(display, SWT.KeyUp, keyFilter);

	}

	/**
	 * Stores the modifier mask for the current input event.
	 * 
	 * @param modifierMask
	 */
	void setModifierMask(int modifierMask) {
		this.modifierMask = modifierMask;
	}

	/**
	 * @param event
	 * @return <code>true</code> if the context menu is blocked
	 */
	boolean blockOrDelayContextMenu(Event event) {
		int modifier = modifierMask & SWT.MODIFIER_MASK;

		switch (Version.getOS()) {
		case MACOSX:
			// Mac blocks the context menu for any modifier other than MOD4
			if (modifier != 0 && modifier != SWT.MOD4) {
				return true;
			}
			// fall through
		case LINUX:
			// MACOSX falls through to here as well, so only Linux is blocked for any modifier at
			// this point.
			if (Version.getOS() != Version.OS.MACOSX && modifier != 0) {
				return true;
			}
			// context menu is delayed to mouse up if the right mouse button is
			// used for dragging
			if (MouseScheme.getScheme().hasRightMouseButtonDragCommand() && event.widget instanceof Control) {
				contextMenuControl = (Control) event.widget;
				return true;
			}
			break;

		case WINDOWS:
			if (modifier != 0) {
				return true;
			}
			// On Windows a drag with a button held suppresses the menu. Windows never sets
			// ignoreMenuDown.
			if (!isToolState(IEventGrabber.State.TOOL_MOVE) && dragged) {
				return true;
			}
			return false;
		default:
			assert false;
		}
		// The menu is allowed on Mac or Linux, so the mouse down that follows it must be ignored.
		ignoreMenuDown = true;
		return false;
	}

	private void showContextMenu() {
		Display display = contextMenuControl.getDisplay();
		if (contextMenuControl.getMenu() != null) {
			// Placed at the current cursor, not at the original click.
			contextMenuControl.getMenu().setLocation(display.getCursorLocation());
			contextMenuControl.getMenu().setVisible(true);
		}
		// Cleared even if the control has no menu, so a stale control is never reused.
		contextMenuControl = null;
	}

	private final Runnable wheelEnd = new Runnable() {
		public void run() {
			if (wheelActive && getToolState() == IEventGrabber.State.TOOL_DRAG) {
				setToolState(IEventGrabber.State.TOOL_END);
				toolOptions.finished = true;
				// x comes from the last captured pointer position; y is the virtual wheel
				// position.
				handleTarget(UIVector.fromSWT(capture.getSWT().x, (int) wheelY), wheelWidget);
				wheelActive = false;
				wheelWidget = null;
				wheelY = 0.f;
			}
		}
	};

	public void addEventGrabber(IEventGrabber eventGrabber) {
		eventGrabbers.add(eventGrabber);
	}

	public void removeEventGrabber(IEventGrabber eventGrabber) {
		eventGrabbers.remove(eventGrabber);
	}

	/**
	 * Delegates event to grabbers and returns whether any handled it.
	 * 
	 * @param event
	 * @return true if a grabber has consumed this event
	 */
	private boolean grab(Event event) {
		// The first grabber that handles the event wins, and later grabbers are not asked.
		for (IEventGrabber grabber : eventGrabbers) {
			if (grabber.handle(event)) {
				return true;
			}
		}
		return false;
	}

	private boolean grab(MouseEvent event, State toolState, int kind) {
		for (IEventGrabber grabber : eventGrabbers) {
			if (grabber.handle(event, toolState, kind)) {
				return true;
			}
		}
		return false;
	}

	private boolean grab(KeyEvent event, int kind) {
		for (IEventGrabber grabber : eventGrabbers) {
			if (grabber.handle(event, kind)) {
				return true;
			}
		}
		return false;
	}

	private State getToolState() {
		return state;
	}

	private boolean isToolState(State state) {
		if (this.state == state) {
			return true;
		}
		return false;
	}

	private void setToolState(State state) {
		this.state = state;
	}

	private void dispatch(Widget widget, ToolAction action, UIVector position) {
		ITargetToolDispatcher dispatcher = getManager().getToolDispatcher(widget);
		dispatcher.dispatch(action, position, toolOptions);
	}

	/**
	 * One mutable instance is shared by all dispatches, so tools see its values only as of the
	 * current call.
	 */
	static final class ToolOptions implements IToolOptions {
		ITarget.SelectionMode selectionMode;
		ITarget.LinkMode linkMode;
		boolean doubleClick;
		boolean firstClick;
		boolean alternative;
		boolean alternative2;
		boolean isESC;
		float deltaMouseWheel;
		SuggestedTool suggestedTool;
		boolean wasArrowKey;
		boolean finished;

		public SelectionMode getSelectionMode() {
			return selectionMode;
		}

		public LinkMode getLinkMode() {
			return linkMode;
		}

		public boolean isDoubleClick() {
			return doubleClick;
		}

		public boolean isFirstClick() {
			return firstClick;
		}

		public boolean isAlternative() {
			return alternative;
		}

		public boolean isAlternative2() {
			return alternative2;
		}

		public boolean wasArrowKey() {
			return wasArrowKey;
		}

		public float mouseWheelDelta() {
			return deltaMouseWheel;
		}

		public String toString() {
			return selectionMode + " " + linkMode + " " + (doubleClick ? "doubleClick " : "")
					+ (alternative ? "alternative " : "");
		}

		public boolean isESC() {
			return isESC;
		}

		public boolean isFinished() {
			return finished;
		}

		public SuggestedTool getSuggestedTool() {
			return suggestedTool;
		}
	}

	/**
	 * In case of tool interaction, the tool must be informed about filtered key
	 * events. This keys are not recognized by the single key handlers
	 * 
	 * @param event
	 * @see MouseCommand
	 */
	private void filterKeyEvent(Event event) {
		boolean eventFiltered = false;
		ITargetToolDispatcher toolDispatcher = getManager().getToolDispatcher(event.widget);
		AbstractToolDispatcher<?> dispatcher = toolDispatcher instanceof AbstractToolDispatcher<?> ? (AbstractToolDispatcher<?>) toolDispatcher
				: null;
		IToolKeyFilter filter = null;
		if (dispatcher != null) {
			ITool activeTool = dispatcher.getHighestPriorityTool();
			filter = activeTool instanceof IToolKeyFilter ? (IToolKeyFilter) activeTool : null;
		}

		KeyEvent keyEvent = new KeyEvent(event);
		// Once a key down has been filtered, every further event with that key code, repeats and
		// traversals included, is vetoed until its key up. That key up is vetoed too and reported
		// to filteredKeyUp. Only one key code is remembered at a time.
		if (lastFilteredKey == event.keyCode) {
			// TODO this receives events if it belongs to other targets (dnd)
			eventFiltered = true;

			if (event.type == SWT.KeyUp) {
				lastFilteredKey = -1;
				if (filter != null) {
					filter.filteredKeyUp(keyEvent);
				}
			}
		} else if (event.type == SWT.KeyDown || event.type == SWT.Traverse) {
			eventFiltered = filterKeyEvent(keyEvent, filter, dispatcher);
		}

		if (eventFiltered) {
			// block further processing of event and veto event
			event.type = SWT.None;
			event.doit = false;
		}
	}

	/**
	 * This method is called when an interaction tool is active and a key
	 * combination has to be interpreted. Returns whether the key event should
	 * be veto.
	 * 
	 * @param event
	 * @param filter
	 * @param dispatcher
	 * @return <code>true</code> if the key event should be veto
	 */
	private boolean filterKeyEvent(KeyEvent event, IToolKeyFilter filter, AbstractToolDispatcher<?> dispatcher) {
		if (filter != null && dispatcher != null) {
			// For a filtered key, the tool gets an extra Move or Drag at the last position, so it
			// sees the changed modifiers without waiting for mouse movement. The key is vetoed in
			// any tool state.
			if (filter.filterKeyEvent(event)) {
				lastFilteredKey = event.keyCode;

				if (isToolState(IEventGrabber.State.TOOL_MOVE) || isToolState(IEventGrabber.State.TOOL_DRAG)) {
					flushMoves();
					setupOptions(false, event.character);
					toolOptions.finished = false;

					dispatcher.dispatch(isToolState(IEventGrabber.State.TOOL_MOVE) ? ToolAction.Move : ToolAction.Drag,
							capture, toolOptions);
				}
				return true;
			}
			return false;
		}
		return false;
	}
}
