/*
 * Shows a modal dialog that sums up the outcome of a sharing request. Each public entry point
 * clears the shared tallies and walks one or more status lists. For every entry it adds a row to a
 * vertical detail panel, showing a name and a translated status in green or red, and bumps the
 * matching counter. buildPanel must run last: it reads the counters to build the summary and wraps
 * the detail panel in a hidden scroll pane that a details button toggles. The dialog is parented
 * to the main frame, and OK only hides it.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.db.ShareStatus;
import com.peldenia.keeperdesktop.dto.RecordStatusDTO;
import com.peldenia.keeperdesktop.dto.ShareObjectStatusDTO;
import com.peldenia.keeperdesktop.dto.TeamStatusDTO;
import com.peldenia.keeperdesktop.dto.UserStatusDTO;
import com.peldenia.keeperdesktop.server.result.RecordShareUpdateResult;
import com.peldenia.keeperdesktop.server.result.SharedFolderUpdateResult;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class SharingResultsPanel extends JDialog {

	/**
	 * Kept in a field rather than a local, so the OK listener, which is created in the same
	 * expression that assigns it, can read the button when logging its sizes.
	 */
	private StandardButton okButton = null;

	/**
	 * Tallies are filled by the detail methods and read once by buildPanel. Every tally above zero
	 * becomes a summary line; those still at zero are left out.
	 */
	private int recordShared = 0;
	private int userAdded = 0;
	private int userRemoved = 0;
	private int invited = 0;
	private int alreadyShared = 0;
	private int updated = 0;
	private int failed = 0;
	private int recordRemoved = 0;
	private int userUpdated = 0;

	private int teamAdded = 0;
	private int teamUpdated = 0;
	private int teamRemoved = 0;

	/**
	 * Width passed to UITools.createRigid for the gap between the name column and the status
	 * column, in detail rows and summary rows alike.
	 */
	private static final int SHARED_FOLDER_RESULT_DETAIL_MIDDLE_MARGIN =30;
	
	public SharingResultsPanel() {
		// The third argument makes the dialog modal, so making it visible blocks input to the main
		// frame until OK hides it.
		super(MainFrame.getInstance(), Translation.get("sharing.result"), true);
	}

	/**
	 * Each ShareStatus sets its own row colour and counter, so no status codes are interpreted
	 * here.
	 */
	public void addShareStatusDetails(List<ShareStatus> statuses) {
		resetCounts();
		JPanel detailPanel = UITools.getVerticalPanel();
		addShareStatusDetail(detailPanel,statuses);
		buildPanel(detailPanel);
	}

	/**
	 * Added statuses come first, then invited users, and both lists feed the same counters. For
	 * example, two "success" statuses plus one invited ShareStatus give "shared 2" and "invited
	 * 1". invitedUsers must be non-null, since size() is called on it.
	 */
	public void addRecordSharedUpdateResultDetails(RecordShareUpdateResult recordShareUpdateResult, List<ShareStatus> invitedUsers) {
		resetCounts();
		JPanel detailPanel = UITools.getVerticalPanel();

		addShareObjectStatusDetail(detailPanel,recordShareUpdateResult.getAddedStatuses());
		if (invitedUsers.size()>0) {
			addShareStatusDetail(detailPanel,invitedUsers);
		}
		buildPanel(detailPanel);
	}

	/**
	 * Rows appear in a fixed order: added, updated and removed users; then added, updated and
	 * removed teams; then added, updated and removed records. In each user or team call only one
	 * flag can be true, and only when its list is non-null. A null list returns before any flag is
	 * read.
	 */
	public void addSharedFolderUpdateResultDetails(SharedFolderUpdateResult sharedFolderUpdateResult) {
		resetCounts();
		JPanel detailPanel = UITools.getVerticalPanel();
		sharedFolderUserStatusDetail(detailPanel,sharedFolderUpdateResult.getAddUsers(),sharedFolderUpdateResult , sharedFolderUpdateResult.getAddUsers() != null, false, false);
		sharedFolderUserStatusDetail(detailPanel,sharedFolderUpdateResult.getUpdateUsers(),sharedFolderUpdateResult , false, sharedFolderUpdateResult.getUpdateUsers() != null, false);
		sharedFolderUserStatusDetail(detailPanel,sharedFolderUpdateResult.getRemoveUsers(), sharedFolderUpdateResult, false, false, sharedFolderUpdateResult.getRemoveUsers() != null);
		sharedFolderTeamStatusDetail(detailPanel,sharedFolderUpdateResult.getAddTeamStatus(),sharedFolderUpdateResult , sharedFolderUpdateResult.getAddTeamStatus() != null, false, false);
		sharedFolderTeamStatusDetail(detailPanel,sharedFolderUpdateResult.getUpdateTeamStatus(),sharedFolderUpdateResult , false, sharedFolderUpdateResult.getUpdateTeamStatus() != null, false);
		sharedFolderTeamStatusDetail(detailPanel,sharedFolderUpdateResult.getRemoveTeamStatus(), sharedFolderUpdateResult, false, false, sharedFolderUpdateResult.getRemoveTeamStatus() != null);
		recordStatusDetail(detailPanel, sharedFolderUpdateResult.getAddRecords());
		recordStatusDetail(detailPanel, sharedFolderUpdateResult.getUpdateRecords());
		removeRecordStatusDetail(detailPanel, sharedFolderUpdateResult.getRemoveRecords());
		buildPanel(detailPanel);
	}

	/**
	 * All fields are cleared, so tallies from an earlier call on the same instance never leak into
	 * the next summary.
	 */
	private void resetCounts() {
		recordShared = 0;
		invited = 0;
		alreadyShared = 0;
		recordRemoved = 0;
		updated = 0;
		failed = 0;
		userAdded = 0;
		userRemoved = 0;
		userUpdated = 0;
		teamAdded = 0;
		teamUpdated = 0;
		teamRemoved = 0;
	}

	/**
	 * A null list adds nothing. "success" shows the translated "shared" in green and counts toward
	 * recordShared, for added and updated records alike. Any other code counts as failed and shows
	 * its own translation in red.
	 */
	private void recordStatusDetail(JPanel detailPanel, List<RecordStatusDTO> list) {
		if (list==null) {
			return;
		}
		for (RecordStatusDTO recordStatus : list) {
			Color colorStatusLabel = Color.RED;
			String translatedStatus = Translation.get(recordStatus.getStatusCode());
			if ("success".equals(recordStatus.getStatusCode())) {
				translatedStatus = Translation.get("shared");
				colorStatusLabel = Color.GREEN;
				recordShared++;
			} else if("access_denied".equals(recordStatus.getStatusCode())) {
				failed++;
			} else {
				failed++;
			}
			updateDetailPanel(colorStatusLabel, recordStatus, detailPanel,translatedStatus);
		}
	}

	/**
	 * Mirrors recordStatusDetail, but a success shows the records-removed text and counts toward
	 * recordRemoved instead of recordShared.
	 */
	private void removeRecordStatusDetail(JPanel detailPanel, List<RecordStatusDTO> list) {
		if (list==null) {
			return;
		}
		for (RecordStatusDTO recordStatus : list) {
			Color colorStatusLabel = Color.RED;
			String translatedStatus = Translation.get(recordStatus.getStatusCode());
			if ("success".equals(recordStatus.getStatusCode())) {
				translatedStatus = Translation.get("sf_records_removed");
				colorStatusLabel = Color.GREEN;
				recordRemoved++;
			} else if("access_denied".equals(recordStatus.getStatusCode())) {
				failed++;
			} else {
				failed++;
			}
			updateDetailPanel(colorStatusLabel, recordStatus, detailPanel, translatedStatus);
		}
	}

	/**
	 * The record title is looked up by UID in the session's full record map. An unknown UID still
	 * produces a row, with an empty title. The empty label's 50-pixel left border indents the row,
	 * and the glue pushes the status to the right edge.
	 */
	private void updateDetailPanel(Color colorStatusLabel,
			RecordStatusDTO recordStatus, JPanel detailPanel, String translatedStatus) {
		Box detailBox = Box.createHorizontalBox();
		Record record = (Record) LoginLogic.getSession().getAllRecords().get(recordStatus.getRecordUID());
		JTextArea titleText = UITools.newJText(record==null?"":record.getTitle(), 25);
		titleText.setFont(Fonts.getDEFAULT());
		titleText.setLineWrap(true);
		JLabel emptyLabel = UITools.newJLabel("");
		emptyLabel.setBorder(new EmptyBorder(0, 50, 0, 0));
		detailBox.add(emptyLabel);
		detailBox.add(titleText);
		detailBox.add(UITools.createRigid(SHARED_FOLDER_RESULT_DETAIL_MIDDLE_MARGIN, 1));
		detailBox.add(Box.createHorizontalGlue());
		JTextArea statusText = UITools.newJText(translatedStatus, 15);
		statusText.setFont(Fonts.getDEFAULT());
		statusText.setForeground(colorStatusLabel);
		detailBox.add(statusText);
		detailPanel.add(detailBox, BorderLayout.CENTER);
		detailPanel.add(UITools.createVerticalStrut(5));
	}

	/**
	 * The status key is translated, and any "XXX" in the text is replaced with the user name; that
	 * text survives only on the failure branches that keep it. Success picks its counter from the
	 * first true flag. For example, flags (false, false, true) on "success" give green removed
	 * text and userRemoved + 1. With all flags false, a success row shows green "shared" but
	 * counts nothing.
	 */
	private void sharedFolderUserStatusDetail(JPanel detailPanel, List<UserStatusDTO> userStatusList, SharedFolderUpdateResult sharedFolderUpdateResult, boolean usersAdded, boolean usersUpdated, boolean usersRemoved) {
		if(userStatusList == null) {
			return;
		}
		for (UserStatusDTO userStatus : userStatusList) {
			Color colorStatusLabel = Color.RED;
			String translatedStatus = Translation.get(userStatus.getStatus());
			translatedStatus = translatedStatus.replace("XXX", userStatus.getUserName());
			if ("success".equals(userStatus.getStatus())) {
				translatedStatus = Translation.get("shared");
				colorStatusLabel = Color.GREEN;
				if (usersAdded) {
					userAdded++;
				} else if (usersUpdated) {
					userUpdated++;
				} else if (usersRemoved) {
					translatedStatus = Translation.get("sf_users_removed");
					colorStatusLabel = Color.GREEN;
					userRemoved++;
				}
			} else if("invited".equals(userStatus.getStatus())) {
				translatedStatus = Translation.get("awaiting_approval");
				colorStatusLabel = Color.GREEN;
				invited++;
			} else if("invalid_user".equals(userStatus.getStatus())) {
				failed++;
			} else if ("non_group_member".equals(userStatus.getStatus())) {
				translatedStatus = Translation.get("groups.user_not_in_group");
				failed++;
			} else {
				failed++;
			}
			buildStatusPanel(colorStatusLabel, userStatus.getUserName(), translatedStatus, detailPanel);
		}
	}

	/**
	 * Follows the same rules as sharedFolderUserStatusDetail, with team names and codes. Team
	 * invitations and failures add to the same invited and failed counters as users.
	 */
	private void sharedFolderTeamStatusDetail(JPanel detailPanel, ArrayList<TeamStatusDTO> teamStatusList, SharedFolderUpdateResult sharedFolderUpdateResult, boolean teamssAdded, boolean teamsUpdated, boolean teamsRemoved) {
		if(teamStatusList == null) {
			return;
		}
		if (teamStatusList!=null) {
			for (TeamStatusDTO teamStatus : teamStatusList) {
				Color colorStatusLabel = Color.RED;
				String translatedStatus = Translation.get(teamStatus.getTeamStatus());
				translatedStatus = translatedStatus.replace("XXX", teamStatus.getTeamName());
				if ("success".equals(teamStatus.getTeamStatus())) {
					translatedStatus = Translation.get("shared");
					colorStatusLabel = Color.GREEN;
					if (teamssAdded) {
						teamAdded++;
					} else if (teamsUpdated) {
						teamUpdated++;
					} else if (teamsRemoved) {
						translatedStatus = Translation.get("sf_teams_removed");
						colorStatusLabel = Color.GREEN;
						teamRemoved++;
					}
				} else if("invited".equals(teamStatus.getTeamStatus())) {
					translatedStatus = Translation.get("awaiting_approval");
					colorStatusLabel = Color.GREEN;
					invited++;
				} else if("invalid_user".equals(teamStatus.getTeamStatus())) {
					failed++;
				} else if ("non_group_member".equals(teamStatus.getTeamStatus())) {
					translatedStatus = Translation.get("groups.user_not_in_group");
					failed++;
				} else {
					failed++;
				}
				buildStatusPanel(colorStatusLabel, teamStatus.getTeamName(), translatedStatus, detailPanel);
			}
		}
	}

	/**
	 * Uses the same row layout as updateDetailPanel, except that the status text also wraps and
	 * the name comes straight from the caller.
	 */
	private void buildStatusPanel(Color colorStatusLabel, String userName, String translatedStatus, JPanel detailPanel) {
		Box detailBox = Box.createHorizontalBox();
		JTextArea titleText = UITools.newJText(userName, 25);
		titleText.setFont(Fonts.getDEFAULT());
		titleText.setLineWrap(true);
		JLabel emptyLabel = UITools.newJLabel("");
		emptyLabel.setBorder(new EmptyBorder(0, 50, 0, 0));
		detailBox.add(emptyLabel);
		detailBox.add(titleText);
		detailBox.add(UITools.createRigid(SHARED_FOLDER_RESULT_DETAIL_MIDDLE_MARGIN, 1));
		detailBox.add(Box.createHorizontalGlue());
		JTextArea statusText = UITools.newJText(translatedStatus, 15);
		statusText.setFont(Fonts.getDEFAULT());
		statusText.setForeground(colorStatusLabel);
		statusText.setLineWrap(true);
		detailBox.add(statusText);
		detailPanel.add(detailBox);
		detailPanel.add(UITools.createVerticalStrut(5));
	}

	/**
	 * "success", "pending_accept" and "already_shared" are green, and each has its own counter.
	 * Every other code, known or not, is red and counts as failed. list must be non-null. These
	 * rows use plain labels with no left indent.
	 */
	private void addShareObjectStatusDetail(JPanel detailPanel, List<ShareObjectStatusDTO> list) {
		for (ShareObjectStatusDTO status : list) {
			Color colorStatusLabel = Color.RED;
			String translatedStatus = Translation.get(status.getStatus());
			if ("success".equals(status.getStatus())) {
				translatedStatus = Translation.get("shared");
				colorStatusLabel = Color.GREEN;
				recordShared++;
			} else if("pending_accept".equals(status.getStatus())) {
				colorStatusLabel = Color.GREEN;
				invited++;
			} else if("already_shared".equals(status.getStatus())) {
				colorStatusLabel = Color.GREEN;
				alreadyShared++;
			} else if("user_not_found".equals(status.getStatus())) {
				failed++;
			} else if("not_allowed_to_share".equals(status.getStatus())) {
				failed++;
			} else if("access_denied".equals(status.getStatus())) {
				failed++;
			} else if("not_allowed_to_set_permission".equals(status.getStatus())) {
				failed++;
			} else if ("not_group_member".equals(status.getStatus())) {
				translatedStatus = Translation.get("groups.user_not_in_group");
				failed++;
			} else {
				failed++;
			}
			Box detailBox = Box.createHorizontalBox();
			JLabel label = UITools.newJLabel(status.getUserName());
			label.setFont(Fonts.getDEFAULT());
			detailBox.add(label);
			detailBox.add(UITools.createRigid(SHARED_FOLDER_RESULT_DETAIL_MIDDLE_MARGIN, 1));
			detailBox.add(Box.createHorizontalGlue());
			JLabel statusLabel = UITools.newJLabel(Translation.get(translatedStatus));
			statusLabel.setFont(Fonts.getDEFAULT());
			statusLabel.setForeground(colorStatusLabel);
			detailBox.add(statusLabel);
			detailPanel.add(detailBox);
			detailPanel.add(UITools.createVerticalStrut(5));

		}
	}

	/**
	 * Row colour depends only on valid, but the counter is the first true flag in the order
	 * invited, updated, valid, alreadyShared. A status that is both invited and valid counts only
	 * as invited. An alreadyShared status with valid false is drawn red yet still counts as
	 * alreadyShared, not failed.
	 */
	private void addShareStatusDetail(JPanel detailPanel, List<ShareStatus> statuses) {
		for (ShareStatus status : statuses) {
			Box detailBox = Box.createHorizontalBox();
			JLabel label = UITools.newJLabel(status.user);
			label.setFont(Fonts.getDEFAULT());
			detailBox.add(label);
			detailBox.add(UITools.createRigid(SHARED_FOLDER_RESULT_DETAIL_MIDDLE_MARGIN, 1));
			detailBox.add(Box.createHorizontalGlue());
			JLabel statusLabel = UITools.newJLabel(Translation.get(status.untranslatedStatus));
			statusLabel.setFont(Fonts.getDEFAULT());
			statusLabel.setForeground(status.valid ? Color.GREEN : Color.RED);
			JLabel emptyLabel = UITools.newJLabel("");
			emptyLabel.setBorder(new EmptyBorder(0, 40, 0, 0));
			detailBox.add(emptyLabel);
			detailBox.add(statusLabel);
			detailPanel.add(detailBox);
			detailPanel.add(UITools.createVerticalStrut(5));

			if (status.invited) {
				invited++;
			} else if (status.updated) {
				updated++;
			} else if (status.valid) {
				recordShared++;
			} else if (status.alreadyShared) {
				alreadyShared++;
			} else {
				failed++;
			}
		}

	}

	/**
	 * Must run after the detail methods, because the counter values read here are fixed into the
	 * summary labels.
	 */
	private void buildPanel(JPanel detailPanel) {
		detailPanel.setBorder(UITools.createBorder(10, 10, 10, 10));
		detailPanel.setBackground(Theme.getEditBackground());
		final JScrollPane pane = new JScrollPane(detailPanel);
		// The pane starts hidden with a zero-size viewport, so the first pack sizes the dialog to
		// the summary and buttons only.
		pane.setVisible(false);
		pane.setBorder(UITools.createBorder(20, 0, 0, 0));
		pane.getViewport().setPreferredSize(new Dimension(0, 0));
		pane.setBackground(Theme.getEditBackground());
		pane.getViewport().setBackground(Theme.getEditBackground());

		final StandardButton detailsButton = new StandardButton(true, "Action_view", null, null);
		detailsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The preferred height is capped at 500 so long lists scroll instead of growing
				// the dialog. For example, an 800-high detail panel gets a 500-high viewport.
				Dimension preferredDim = detailPanel.getPreferredSize();
				if (preferredDim.height>500) {
					preferredDim.height=500;
				}
				// Visibility is read before the toggle on the next line. Showing the pane sets the
				// real size; hiding it restores 0×0 so pack shrinks the dialog back.
				pane.getViewport().setPreferredSize(pane.isVisible() ? new Dimension(0, 0) : preferredDim);
				pane.setVisible(!pane.isVisible());
				// The button label is read after the toggle, so it names the action the next click
				// will perform.
				detailsButton.setText(Translation.get(pane.isVisible() ? "hide_details" : "Action_view"));
				pack();
			}
		});
		detailsButton.refreshWindowColorsAndLanguage();

		okButton = new StandardButton(true, "OK", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Logger.log(SharingResultsPanel.class, okButton.getSize(),", min: ", okButton.getMinimumSize(),", max: ", okButton.getMaximumSize());
				setVisible(false);
			}

		});
		// A fixed preferred size keeps the OK button at 100×36 whatever its text.
		okButton.setPreferredSize(UITools.dimension(100, 36));
		okButton.revalidate();
		okButton.refreshWindowColorsAndLanguage();

		// Glue on both sides centres the pair of buttons, with a 40-wide gap between them.
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(detailsButton);
		buttonBox.add(UITools.createRigid(40, 1));
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalGlue());

		Box iconBox = Box.createVerticalBox();
		iconBox.add(UITools.newJLabel(Icons.getSuccessicon()));
		iconBox.add(Box.createVerticalGlue());

		JLabel titleLabel = UITools.newJLabel(Translation.get("sharing.result"));
		titleLabel.setFont(Fonts.getFIELD_HEADER());
		JPanel resultPanel = UITools.getVerticalPanel();
		resultPanel.add(UITools.left(titleLabel));
		resultPanel.add(UITools.createVerticalStrut(10));
		// The summary lines appear in this fixed order, and addResultBox drops any line whose
		// count is zero.
		addResultBox(resultPanel, Translation.get("shared"), recordShared);
		addResultBox(resultPanel, Translation.get("sf_users_added"), userAdded);
		addResultBox(resultPanel, Translation.get("sf_users_updated"), userUpdated);
		addResultBox(resultPanel, Translation.get("sf_users_removed"), userRemoved);
		addResultBox(resultPanel, Translation.get("sf_teams_added"), teamAdded);
		addResultBox(resultPanel, Translation.get("sf_teams_updated"), teamUpdated);
		addResultBox(resultPanel, Translation.get("sf_teams_removed"), teamRemoved);
		addResultBox(resultPanel, Translation.get("kfg_usr_status_invited"), invited);
		addResultBox(resultPanel, Translation.get("kfg_already_shared"), alreadyShared);
		addResultBox(resultPanel, Translation.get("updated"), updated);
		addResultBox(resultPanel, Translation.get("titleFailed"), failed);
		addResultBox(resultPanel, Translation.get("sf_records_removed"), recordRemoved);

		Box resultBox = Box.createHorizontalBox();

		resultBox.add(Box.createHorizontalGlue());
		resultBox.add(iconBox);
		resultBox.add(UITools.createHorizontalStrut(20));
		resultBox.add(resultPanel);
		resultBox.add(Box.createHorizontalGlue());

		JPanel panel = UITools.getPopUpPanel();
		panel.add(resultBox);
		panel.add(UITools.createVerticalStrut(20));
		panel.add(buttonBox);
		// The pane is added last, so opening the details extends the dialog downward below the
		// buttons.
		panel.add(pane);

		setBackground(Theme.getEditBackground());
		add(panel);
		// pack runs before setLocationRelativeTo, so the dialog is centred at its final size. With
		// resizing off, only pack calls change the size.
		pack();
		setLocationRelativeTo(MainFrame.getInstance());
		setResizable(false);
	}

	/**
	 * A row is added only when quantity is positive, so zero or negative tallies leave no line.
	 * The label text goes through Translation.get before display, and the count is shown as plain
	 * digits.
	 */
	private void addResultBox(JPanel panel, String untranslatedText, int quantity) {
		if (quantity > 0) {
			Box result = Box.createHorizontalBox();
			JLabel label = UITools.newJLabel(Translation.get(untranslatedText));
			label.setFont(Fonts.getDEFAULT());
			result.add(label);
			result.add(UITools.createRigid(SHARED_FOLDER_RESULT_DETAIL_MIDDLE_MARGIN,1));
			result.add(Box.createHorizontalGlue());
			JLabel message = UITools.newJLabel(String.valueOf(quantity));
			message.setFont(Fonts.getDEFAULT());
			result.add(message);
			panel.add(result);
			panel.add(UITools.createVerticalStrut(5));
		}
	}
}
