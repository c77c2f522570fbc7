/*
 * Shows progress of background work reported as Status events from the global event bus: a compact
 * strip (icon, message, optional progress bar) that other code can place in its layout, and a
 * modeless dialog holding a tree of all current statuses. Each event goes through processStatus,
 * which records it as the latest, may start a watcher thread that later hides the strip, and
 * passes it to updatePanel, which changes the tree and strip on the Swing thread. A COMPLETED
 * status is switched to DONE after a delay and sent again, and that second pass removes it from
 * the tree. The singleton must be created through initialize before getInstance returns anything
 * but null.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.files.Status;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jsoup.helper.StringUtil;

public class StatusPanel extends JDialog {

	/**
	 * Set only by initialize; the strip's click handler and the keyboard action reach the dialog
	 * through this field.
	 */
	private static StatusPanel instance = null;

	private JPanel panel;
	private JLabel title;
	private JTree tree;
	private JScrollPane scrollpane;
	private DefaultMutableTreeNode root;
	private DefaultTreeModel model;
	private JPanel smallStatus;
	private JLabel smallStatusIcon;
	private JLabel smallStatusMessage;
	private JProgressBar smallStatusProgress;
	/**
	 * True from the dialog losing focus until about 100 ms later, or until the next strip click
	 * resets it.
	 */
	private boolean lostfocus;

	/**
	 * Maps each status shown in the tree to its node; filled in updatePanel and emptied in
	 * removeStatus, and used to find a parent status's node.
	 */
	private HashMap<Status, DefaultMutableTreeNode> statuses = new HashMap<Status, DefaultMutableTreeNode>();

	/**
	 * Written on the posting thread in processStatus and read by the watcher thread started there.
	 */
	private long lastUpdateTime = 0l;
	private Status lastStatus = null;

	/**
	 * Held while a watcher thread runs, so further tryLock calls fail and no second watcher
	 * starts.
	 */
	private static ReentrantLock cleanUpTaskLock = new ReentrantLock();

	public static StatusPanel getInstance() {
		return StatusPanel.instance;
	}

	/**
	 * Needs MainFrame's instance to exist already, since the dialog is centred on it and owned by
	 * it.
	 */
	public static StatusPanel initialize() {
		StatusPanel.instance = new StatusPanel(MainFrame.getInstance());
		return StatusPanel.instance;
	}

	private StatusPanel(JFrame frame) {
		// Modeless, so the main window keeps working while it is open; the empty title is filled
		// by updateLanguage below.
		super(frame, "", false);

		this.title = UITools.newJLabel();

		this.root = new DefaultMutableTreeNode();
		this.model = new DefaultTreeModel(this.root);
		this.tree = new JTree(this.model);
		// The root is a placeholder with a null user object; statuses without a tracked parent
		// become its children.
		this.tree.setRootVisible(false);
		this.tree.setCellRenderer(setupCellRenderer());
		this.scrollpane = new JScrollPane(this.tree);
		this.scrollpane.setBorder(BorderFactory.createEmptyBorder());

		this.panel = UITools.getPopUpPanel();
		this.panel.add(UITools.hcenter(this.title));
		this.panel.add(this.scrollpane);

		updateLanguage();

		add(this.panel);
		pack();
		setResizable(true);
		// Registration makes the event bus deliver Status events to processStatus.
		GlobalEventBus.register(this);

		setLocationRelativeTo(frame);

		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent arg0) {
				StatusPanel.this.lostfocus = false;
			}

			@Override
			public void windowLostFocus(WindowEvent arg0) {
				// Hides the dialog and raises the flag for 100 ms. A strip click that took focus
				// away arrives while the flag is up, so the click handler only clears it instead
				// of reopening the dialog, and a click on the open strip closes the dialog.
				StatusPanel.this.lostfocus = true;
				setVisible(false);
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						} finally  {
							StatusPanel.this.lostfocus = false;
						}
					}
				}.start();
			}
		});

		this.smallStatus = UITools.getHorizontalPanel();
		// Fixes the strip at 36 pixels high; it stays hidden until the first status reaches
		// updateStatusPanel.
		UITools.setHeight(this.smallStatus, 36, 0);
		this.smallStatusIcon = UITools.newJLabel();
		this.smallStatusIcon.setFont(Fonts.getICONFONT16());
		this.smallStatusMessage = UITools.newJLabel();
		this.smallStatusMessage.setFont(Fonts.getDEFAULT());
		this.smallStatusProgress = new JProgressBar(0, 100);
		this.smallStatus.add(this.smallStatusIcon);
		this.smallStatus.add(UITools.createRigid(5, 1));
		this.smallStatus.add(this.smallStatusMessage);
		this.smallStatus.add(UITools.createRigid(5, 1));
		this.smallStatus.add(this.smallStatusProgress);
		this.smallStatusIcon.setIcon(Icons.getProgressicon());
		this.smallStatus.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.getBorderColor()), UITools.createBorder(0, 10, 0, 10)));
		this.smallStatus.setCursor(Global.handCursor);
		this.smallStatus.setVisible(false);
		this.smallStatus.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Packs again first so the dialog fits the tree's current rows before being
				// centred and shown.
				StatusPanel.instance.pack();
				StatusPanel.this.setLocationRelativeTo(MainFrame.getInstance());
				if (!StatusPanel.instance.lostfocus) {
					StatusPanel.instance.setVisible(true);
				} else {
					StatusPanel.this.lostfocus = false;
				}
			}
		});

		// The action key plus 6 hides the dialog whenever its window has focus.
		this.panel.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StatusPanel.instance.setVisible(false);
				StatusPanel.this.lostfocus = false;
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_6, Global.getActionKey()), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Uses the shared theme and translations, so it can be called again to refresh these texts.
	 */
	public void updateLanguage() {
		setBackground(Theme.getEditBackground());
		setTitle(Translation.get("Status"));
		this.title.setText(Translation.get("kfg_usrs_status"));
	}

	@Subscribe
	public void processStatus(Status status) {
		// An untracked status whose condition is OK is ignored entirely; untracked statuses with
		// any other condition are still shown.
		if (!status.isTrack() && Status.Condition.OK.equals(status.getCondition())) return;

		// A blank message is replaced by the translation of the status's untranslated name, and
		// the status object itself is changed.
		if (StringUtil.isBlank(status.getMessage())) {
			status.setMessage(Translation.get(status.getUntranslatedName()));
		}

		this.lastUpdateTime = System.currentTimeMillis();
		this.lastStatus = status;

		// tryLock succeeds only when no watcher holds the lock. The new thread's lock() blocks
		// until the unlock after start() below, then holds the lock for its whole loop.
		if (cleanUpTaskLock.tryLock()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						cleanUpTaskLock.lock();

						boolean shouldWait = true;
						// Each pass sleeps one second, then checks how long ago the last status
						// came in. For example, an update at t=0 gives a gap of about 1000 ms on
						// the first pass, under 3000, so the loop ends there; with no updates for
						// over three seconds it keeps looping.
						while (shouldWait) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
							// hide the small status once the last reported status has finished
							if ((System.currentTimeMillis() - StatusPanel.this.lastUpdateTime) < 3000) {
								shouldWait = false;
								try {
									ThreadUtilities.requiresSwingThread(false, new Runnable() {
										@Override
										public void run() {
											// Reads lastStatus at the moment this runs on the
											// Swing thread, not the status that started the
											// watcher.
											if (Status.State.COMPLETED.equals(StatusPanel.this.lastStatus.getState())
													|| Status.State.DONE.equals(StatusPanel.this.lastStatus.getState())
													|| Status.State.FINISHED.equals(StatusPanel.this.lastStatus.getState())) {
												StatusPanel.this.smallStatus.setVisible(false);
											}
										}
									});
								} catch (Exception e) {
									Logger.log(null, e);
								}
							}
						}
					} finally {
						cleanUpTaskLock.unlock();
					}
				}
			}).start();
			cleanUpTaskLock.unlock();
		}

		updatePanel(status);
	}

	private void updatePanel(final Status status) {
		// All tree and strip changes run inside this Runnable, since the model and labels are
		// Swing components.
		ThreadUtilities.requiresSwingThread(false, new Runnable() {
			@Override
			public void run() {

				boolean isnew = false;

				DefaultMutableTreeNode node = StatusPanel.this.statuses.get(status);

				if (node == null) {
					node = new DefaultMutableTreeNode(status);
					StatusPanel.this.statuses.put(status, node);
					isnew = true;
				}

				// A new node goes under its parent status's node when that parent is still in the
				// map, otherwise under the root.
				if (isnew) {
					DefaultMutableTreeNode destinationNode = null;

					if (status.getParent() != null) {
						destinationNode = StatusPanel.this.statuses.get(status.getParent());
					}

					if (destinationNode == null) {
						destinationNode = StatusPanel.this.root;
					}
					insertNode(destinationNode, node);
				} else {
					StatusPanel.this.model.nodeChanged(node);
				}

				// A DONE status leaves the map and the tree; removing its node from the model also
				// takes any child nodes with it.
				if (Status.State.DONE.equals(status.getState())) {
					removeStatus(status);
					if (node != null) {
						StatusPanel.this.model.removeNodeFromParent(node);
					}
				}

				// A COMPLETED status stays visible and is turned into DONE by cleanup about 1.5
				// seconds later.
				if (Status.State.COMPLETED.equals(status.getState())) {
					cleanup(status);
				}

				updateStatusPanel(status);
			}
		});
	}

	private void updateStatusPanel(Status status) {
		// A DONE status leaves the strip showing whatever the previous status set.
		if (!Status.State.DONE.equals(status.getState())) {
			switch (status.getCondition()) {
			case CANCELED:
				this.smallStatusIcon.setIcon(null);
				this.smallStatusIcon.setText("\ue602");
				this.smallStatusIcon.setForeground(Color.ORANGE);
				break;
			case ERROR:
				this.smallStatusIcon.setIcon(null);
				this.smallStatusIcon.setText("\ue61a");
				this.smallStatusIcon.setForeground(Color.RED);
				break;
			case OK:
				if (status.getState().equals(Status.State.COMPLETED) || status.getState().equals(Status.State.FINISHED)) {
					this.smallStatusIcon.setIcon(null);
					this.smallStatusIcon.setText("\ue603");
					this.smallStatusIcon.setForeground(Color.GREEN);
				} else {
					if (status.getState().equals(Status.State.DONE)) {
						this.smallStatusIcon.setIcon(null);
						this.smallStatusIcon.setText("\ue603");
						this.smallStatusIcon.setForeground(Color.GREEN);
					} else {
						this.smallStatusIcon.setIcon(Icons.getProgressicon());
						this.smallStatusIcon.setText("");
					}
				}
				break;
			case WARNING:
				this.smallStatusIcon.setIcon(null);
				this.smallStatusIcon.setText("\ue61a");
				this.smallStatusIcon.setForeground(Color.ORANGE);
				break;
			default:
				break;
			}

			if (status.isProgressive()) {
				this.smallStatusProgress.setVisible(true);
				// Percentage from the two amounts in double arithmetic, truncated by the cast: 30
				// done of 120 gives 0.25 × 100 = 25.
				this.smallStatusProgress.setValue((int) ((double) status.getAmountDone() / status.getAmountToDo() * 100.0));
			} else {
				this.smallStatusProgress.setVisible(false);
			}
			this.smallStatusMessage.setText(status.getMessage());
			// Shown on every non-DONE update; only the watcher thread hides it again.
			this.smallStatus.setVisible(true);
		}
	}

	private void insertNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode node) {
		// Index 0 puts the newest node first among its siblings.
		this.model.insertNodeInto(node, parent, 0);
		// expand
		if (!this.tree.isExpanded(0)) {
			this.tree.expandPath(new TreePath(this.root.getPath()));
		}
	}

	/**
	 * Removes the status and its direct children from the map and detaches it from its parent
	 * status; grandchildren's map entries are left.
	 */
	private void removeStatus(Status status) {
		this.statuses.remove(status);
		if (status.getParent() != null) {
			status.getParent().removeChild(status);
		}
		if (status.getChildren() != null) {
			for (Status s : status.getChildren()) {
				this.statuses.remove(s);
			}
		}
	}

	/**
	 * Posts the changed status on the sleeping thread itself, so it comes back through
	 * processStatus and updatePanel and is removed there as DONE.
	 */
	private void cleanup(final Status status) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				status.setState(Status.State.DONE);
				GlobalEventBus.sendEventOnCurrentThread(status);
			}
		}).start();
	}

	private DefaultTreeCellRenderer setupCellRenderer() {
		// Builds a new panel for every cell painted, using the node's Status; the root's null user
		// object gives an empty panel.
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object nodeObj, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

				super.getTreeCellRendererComponent(tree, nodeObj, sel, expanded, leaf, row, hasFocus);

				Status status = (Status) ((DefaultMutableTreeNode) nodeObj).getUserObject();

				JPanel panel = UITools.getHorizontalPanel();
				panel.setOpaque(false);

				if (status != null) {
					JLabel statusIcon = UITools.newJLabel();
					statusIcon.setFont(Fonts.getICONFONT16());
					statusIcon.setText("\ue603");
					JLabel statusMessage = UITools.newJLabel();
					statusMessage.setText(status.getMessage());

					switch (status.getCondition()) {
					case CANCELED:
						statusIcon.setText("\ue602");
						statusIcon.setForeground(Color.ORANGE);
						break;
					case ERROR:
						statusIcon.setText("\ue61a");
						statusIcon.setForeground(Color.RED);
						break;
					case OK:
						if (status.getState().equals(Status.State.COMPLETED) || status.getState().equals(Status.State.FINISHED)) {
							statusIcon.setText("\ue603");
							statusIcon.setForeground(Icons.GREEN);
						} else {
							if (status.getState().equals(Status.State.DONE)) {
								statusIcon.setText("\ue603");
								statusIcon.setForeground(Icons.GREEN);
							} else {
								// A status still in progress shows the translation of its name
								// instead of its message.
								statusIcon.setIcon(Icons.getProgressicon());
								statusIcon.setText("");
								statusMessage.setText(Translation.get(status.getName()));
							}
						}
						break;
					case WARNING:
						statusIcon.setText("\ue61a");
						statusIcon.setForeground(Color.ORANGE);
						break;
					default:
						break;
					}

					UITools.setHeight(panel, 36, 500);
					panel.add(statusIcon);
					panel.add(UITools.createRigid(5, 1));
					panel.add(statusMessage);
					if (status.isProgressive()) {
						panel.add(UITools.createRigid(5, 1));
						JProgressBar statusProgress = new JProgressBar(0, 100);
						panel.add(statusProgress);
					}
					panel.add(Box.createHorizontalGlue());
				}
				return panel;
			}
		};

		// White backgrounds and black text for both selected and unselected rows, so selection
		// does not change how a row looks.
		renderer.setTextSelectionColor(Color.BLACK);
		renderer.setBackgroundSelectionColor(Color.WHITE);
		renderer.setBorderSelectionColor(Color.WHITE);
		renderer.setBackgroundNonSelectionColor(Color.WHITE);
		renderer.setTextNonSelectionColor(Color.BLACK);
		return renderer;
	}

	public JPanel getSmallStatus() {
		return this.smallStatus;
	}

	public boolean isLostfocus() {
		return this.lostfocus;
	}

	protected HashMap<Status, DefaultMutableTreeNode> getStatuses() {
		return this.statuses;
	}

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
    }
}
