package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.controller.RecordUtil;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.FolderID;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.DeleteSelectedRecordsEvent;
import com.peldenia.keeperdesktop.gui.event.EditEvent;
import com.peldenia.keeperdesktop.gui.event.RecordDeletedEvent;
import com.peldenia.keeperdesktop.gui.event.RecordModifiedEvent;
import com.peldenia.keeperdesktop.gui.event.SelectFolderEvent;
import com.peldenia.keeperdesktop.gui.event.SelectRecordEvent;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * 
 * JTree showing records grouped into folders
 * 
 */
public class TabTree extends JTree
{

	public static JPopupMenu contextMenu;

	private Map<RecordUID, DefaultMutableTreeNode> recordMap = new HashMap<RecordUID, DefaultMutableTreeNode>();
	private Map<FolderID, DefaultMutableTreeNode> folderMap = new HashMap<FolderID, DefaultMutableTreeNode>();
	private final List<DefaultMutableTreeNode> unfiled = new ArrayList<DefaultMutableTreeNode>();

	private String accountId;
	private String filter;

	private TreeSelectionListener listener;
	private DefaultMutableTreeNode modifiedRecordNode;
	
	public TabTree()
	{
		super( new DefaultMutableTreeNode( null ) );
		setForeground( Theme.getLabelColor() );
		
		setRootVisible( false );
		setShowsRootHandles( false );
		setToggleClickCount( 1 );
		
		
		setRowHeight( UITools.STANDARDHEIGHT );
		

		addMouseListener( new TabTreeDetailMouseListener() );
		
			
		setBorder( BorderFactory.createEmptyBorder() );

		GlobalEventBus.register( this );

		setRowHeight( 0 );
		setCellRenderer( new TreeRenderer() );

		setUI( new TabTreeUI() );
		setDragEnabled( true );
		setTransferHandler( TabList.RECORD_DRAG );
		
		listener = new TreeSelectionListener()
		{
			
			@Override
			public void valueChanged( TreeSelectionEvent e )
			{
				/*
				 * If we are in folder view (not search mode) then show record details
				 * for a single selection
				 */
				if (MainFrame.getInstance().getTreePanel().isFolderView())
				{
					Logger.log( null, "selection value changed" ); 

					JTree tree = (JTree)e.getSource();
					TreePath[] paths = tree.getSelectionPaths();
					
					List<Object> selections = new ArrayList<Object>();
					if (paths != null)
					{
						for (TreePath path : paths)
						{
							DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
							Object selection = node.getUserObject();
							selections.add( selection );
						}
					}
					
					Object primarySelection = null;
					if (selections.size() > 0)
						primarySelection = selections.get( 0 );
					
					// Only sent when the first selected record differs from the panel's current
					// record, so reselecting or restoring the same record raises no event. A folder
					// is always sent, as a SelectFolderEvent.
					Record selectedRecord = MainFrame.getInstance().getTreePanel().getSelectedRecord();
					if (primarySelection instanceof Record && (selectedRecord == null
							|| !((Record)primarySelection).getRecordUID().equals( selectedRecord.getRecordUID() )))
						GlobalEventBus.sendEvent( new SelectRecordEvent( LoginLogic.getSession().getAccountId(), ((Record)primarySelection).getRecordUID() ) );
					else if (primarySelection instanceof TreeFolder)
						GlobalEventBus.sendEvent( new SelectFolderEvent( LoginLogic.getSession().getAccountId(), new FolderID( ((TreeFolder)primarySelection).getName() ) ) );
				} // isFolderView
				
			} // valueChanged
			
			
		};
		
	}
	
	/**
	 * Recreate the cell renderer after a resize
	 */
	public void resized(Dimension size)
	{
		setCellRenderer( new TreeRenderer() );
	}

	/**
	 * Recreate the cell renderer so theme and language changes are picked up
	 */
	public void refreshWindowColorsAndLanguage()
	{
		setCellRenderer( new TreeRenderer() );
	}



	/**
	 * Reset the tree by building it without any records and recreating the cell renderer
	 */
	public void reset()
	{
		refreshTree( new ArrayList<DefaultMutableTreeNode>(), new HashMap<RecordUID, DefaultMutableTreeNode>(),
				new HashMap<FolderID, DefaultMutableTreeNode>() );
		resized( getSize() );
	}


	public void dispose()
	{
		GlobalEventBus.unregister( this );
	}


	/**
	 * Used to paint the tree widget on different rows to differentiate rows with the
	 * color scheme and get rid of the normal tree hooks on the left
	 * 
	 */
	public class TabTreeUI extends BasicTreeUI
	{
		@Override
		protected AbstractLayoutCache.NodeDimensions createNodeDimensions()
		{
			return new TabTreeNodeDimensionsHandler();
		}

		/* Overridden to prevent horizontal line to the record entry */
		@Override
		protected void paintHorizontalLine( Graphics g, JComponent c, int y, int left, int right )
		{

		}

		/* Overridden to prevent vertical line from parent containers to the child entries */
		@Override
		protected void paintVerticalPartOfLeg( Graphics g, Rectangle clipBounds, Insets insets, TreePath path )
		{

		}


		public class TabTreeNodeDimensionsHandler extends NodeDimensionsHandler
		{

			@Override
			public Rectangle getNodeDimensions( Object value, int row, int depth, boolean expanded, Rectangle size )
			{
				// Cloned because the superclass may hand back the caller's rectangle; widening to
				// the scroll pane width makes every row span the full width for background
				// painting.
				Rectangle dimensions = (Rectangle)super.getNodeDimensions( value, row, depth, expanded, size ).clone();
					
				try {
					dimensions.width = MainFrame.getInstance().getTreePanel().getScrollPane().getWidth();
				} catch (Exception e){}
				
				return dimensions;
			}

		}

		/**
		 * Fills the whole row with the current color before painting it
		 */
		@Override
		protected void paintRow( Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row,
				boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf )
		{

			// Uses the Graphics' current color, filling the full row under the cell before the
			// normal painting.
			g.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );

			super.paintRow( g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf );
		}


		public void resize()
		{
			Logger.log( TabTree.class, "resized tab tree ui...  can we reset the cell renderer from here?" );
		}

	}



	/**
	 * This represents the Folders/Sub Folders in the tab tree
	 * It is used as the user object of a DefaultMutableTreeNode
	 * in the tree
	 */
	public static class TreeFolder
	{
		private String name;
		private boolean shared;
		private String parent;

		public TreeFolder( Record record )
		{
			shared = record.isShared();
			name = record.getFolder();
		}

		public String getName()
		{
			return name;
		}

		public void setName( String name )
		{
			this.name = name;
		}

		public void setShared( boolean shared )
		{
			this.shared = shared;
		}

		public boolean isShared()
		{
			return shared;
		}

		public void setParent( String parent )
		{
			this.parent = parent;
			if (parent != null && parent.length() > 0 && name != null)
			{
				// Strips only the "parent/" prefix, e.g. name "Work/Mail" with parent "Work"
				// becomes "Mail".
				name = name.replace( parent + "/", "" );
			}

		}

		public String getParent()
		{
			return parent;
		}

		public String toString() // used by the JTree
		{
			return this.name;
		}

	}


	@Override
	protected void processFocusEvent( FocusEvent e )
	{
		super.processFocusEvent( e );

		// select the first row when the tree gains focus without a selection
		if ( e.getID() == FocusEvent.FOCUS_GAINED && e.getComponent() != contextMenu && getSelectionCount() < 1 && getModel() != null
				&& getModel().getRoot() != null )
		{
			getSelectionModel().setSelectionPath( getPathForRow( 0 ) );
		}
	}


	/**
	 * Tree Cell Renderer
	 * 
	 * This is the useful for populating the text displayed in
	 * each cell and updating the color of the cell text and background
	 * when they are selected, whether or not they are selected, and/or have focus
	 * 
	 *
	 */
	private class TreeRenderer extends DefaultTreeCellRenderer
	{


		private JTextArea text = new JTextArea();
		private JLabel iconLabel = new JLabel();

		private JLabel sharedLabel = new JLabel( Icons.getSharedrecordicon() );

		private int indentWidth = Global.scale(18);


		private Component strutForLeftIndentation = Box.createHorizontalStrut( indentWidth );

		private JPanel panel = UITools.getHorizontalPanel();



		// cache the icons locally for now so that they are faster to access
		private Icon attachmentIcon = Icons.getAttachmentIcon();
		private Icon recordIcon = Icons.getPasswordRecordIcon();
		private Icon openIcon = Icons.getFoldericonOpen();
		private Icon sharedFolderIcon = Icons.getSharedfoldericon();
		private Icon folderIcon = Icons.getFoldericon();
		
		int baseWidth = 0;

		private TreeRenderer()
		{
			super();

			Logger.log( TabTree.class, "Tree Cell Renderer created" );

			text.setWrapStyleWord( true );
			text.setAutoscrolls( false );
			text.setLineWrap( true );
			text.setEditable( false );
			text.setOpaque( false );
			text.setFont( Fonts.getFOLDER_VIEW() );
			text.setBorder( UITools.createBorder( 0, 5, 0, 5 ) );

			try {
				// Width is taken once at creation; resized() builds a new renderer so wrapping
				// follows the current viewport.
				baseWidth = MainFrame.getInstance().getTreePanel().getScrollPane().getViewport().getWidth() - Global.scale(60);
			}catch (Exception e){}

			panel.setOpaque( true );
			panel.setBorder( UITools.createBorder( 5, 10, 5, 10 ) );

			panel.add( strutForLeftIndentation );
			panel.add( iconLabel );
			panel.add( UITools.createHorizontalStrut( 3 ) );
			panel.add( text );
			panel.add( sharedLabel );

			// the renderer's own open and closed icons are not shown
			this.setOpenIcon( null );
			this.setClosedIcon( null );

		}

		@Override
		public Component getTreeCellRendererComponent( JTree tree, Object nodeObj, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus )
		{

			// the renderer's own leaf icon is not shown
			setLeafIcon( null );
			


			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodeObj;

			// Width shrinks by the indent for filed records and by 15 while the vertical scroll
			// bar shows.
			int width = baseWidth;
			
			if ( node.getUserObject() == null )
			{
				text.setText( "null" );
				iconLabel.setVisible( false );
				sharedLabel.setVisible( false );
				strutForLeftIndentation.setVisible( false );

			}
			else if ( node.getUserObject() instanceof Record )
			{ // is a leaf	   
				Record r = (Record)node.getUserObject();

				// records inside a folder are indented
				if ( StringUtil.isBlank( r.getFolder() ) )
				{
					strutForLeftIndentation.setVisible( false );
				}
				else
				{
					strutForLeftIndentation.setVisible( true );
					width -= indentWidth;
				}

				iconLabel.setVisible( true );

				// Only add the attachment icon if it is has an attachment
				if (r.hasAttachments())
					iconLabel.setIcon( attachmentIcon );
				else
					iconLabel.setIcon( recordIcon );

				if ( r.isShared() )
				{
					sharedLabel.setVisible( true );
				}
				else
				{
					sharedLabel.setVisible( false );
				}

				text.setText( r.getTitle() );

			}
			else if ( node.getUserObject() instanceof TreeFolder )
			{
				strutForLeftIndentation.setVisible( false );

				TreeFolder f = (TreeFolder)node.getUserObject();

				iconLabel.setVisible( true );

				if ( expanded )
				{
					iconLabel.setIcon( openIcon );
				}
				else if ( f.isShared() )
				{
					iconLabel.setIcon( sharedFolderIcon );
				}
				else
				{
					iconLabel.setIcon( folderIcon );
				}

				sharedLabel.setVisible( false );

				text.setText( f.getName() );
			}
			else
			{
				text.setText( "Undefinded" );
				iconLabel.setVisible( false );
			}


			if ( sel )
			{

				if ( hasFocus )
				{
					panel.setBackground( Theme.getSelectionColor() );
				}
				else
				{
					panel.setBackground( Theme.getCellLostFocusColor() );
				}

			}
			else
			{
				panel.setBackground( Theme.getEditBackground() );
			}
			
			// want to set the size explicitly so that the text in the JTextArea of the renderer will
			// wrap and so that the row height will be taller as a result
			try
			{
				if (MainFrame.getInstance().getTreePanel().getScrollPane().getVerticalScrollBar().isVisible() )
					width -= 15;
				
				// The fixed width with a tall height lets the JTextArea wrap long titles, and the
				// resulting preferred height becomes the row height, since rowHeight is 0.
				Dimension dim = new Dimension(width, 1000);
				text.setSize(dim);
				text.setMaximumSize(dim);
				
				// needed to get the size of the inner text area to apply to the row
				panel.revalidate();
			} catch (Exception e){}

			super.getTreeCellRendererComponent( tree, node, sel, expanded, leaf, row, hasFocus );

			return panel;
		}

	}


	private class TabTreeDetailMouseListener extends MouseAdapter
	{

		public void mouseEntered( MouseEvent e ) 
		{
			super.mouseEntered( e );
		}

		public void mouseExited( MouseEvent e )
		{
			super.mouseExited( e );
		}

		public void mousePressed( MouseEvent e )
		{
			// only buttons other than the primary one open the context menu
			if ( e.getButton() == MouseEvent.BUTTON1 )
			{
				return;
			}

			setTreeSelection( e );

			TreePath treePath = getSelectionPath();
			
			if ( treePath != null )
			{
				// only leaf nodes can be edited
				DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
				boolean editEnabled = selNode.isLeaf();


				contextMenu = createContextMenu( editEnabled );

				TabTree.contextMenu.show( (Component)e.getSource(), e.getX() +3, e.getY() +3 );

			}



		}

		private JPopupMenu createContextMenu( boolean editEnabled )
		{
			JPopupMenu contextMenu = new JPopupMenu();		


			JMenuItem editMenu = new JMenuItem( Translation.get( "Edit_Record" ) );
			editMenu.addActionListener( new ActionListener() 
			{ 
				public void actionPerformed(ActionEvent e) 
				{ 
					GlobalEventBus.sendEvent( new EditEvent( LoginLogic.getSession().getAccountId() ) );
				} 
			} );
			contextMenu.add( editMenu );

			JMenuItem deleteMenu = new JMenuItem( Translation.get( "Delete_record" ) );
			deleteMenu.addActionListener( new ActionListener() 
			{ 
				public void actionPerformed(ActionEvent e) 
				{ 
					GlobalEventBus.sendEvent( new DeleteSelectedRecordsEvent( LoginLogic.getSession().getAccountId() ) );
				} 
			} );
			contextMenu.add( deleteMenu );

			// editing is only available for a single selected leaf
			editMenu.setEnabled( editEnabled && getSelectionCount() == 1 );
			
			return contextMenu;
		}

		private void setTreeSelection( MouseEvent e )
		{
			/*
			 * Move the selection of the tree along with the click,
			 * keeping the current selection if the clicked path is already selected.
			 */
			
			TreePath p = getPathForLocation( e.getX(), e.getY() );

			
			TreeSelectionModel selectionModel = getSelectionModel();
			
			// A right-click on an already selected row keeps a multi-selection, so the menu
			// applies to every selected record.
			if ( !selectionModel.isPathSelected( p ) )
			{
				selectionModel.setSelectionPath( p );
			}


		}

	}



	/**
	 * Shows the nodes that TabTreeBuildTask built, on the Swing thread, and selects the tree
	 * panel's record again. The search text is kept as the filter that processModifiedRecord
	 * matches modified records against.
	 */
	public void refreshTree( final List<DefaultMutableTreeNode> unfiled, final Map<RecordUID, DefaultMutableTreeNode> recordMap,
			final Map<FolderID, DefaultMutableTreeNode> folderMap )
	{
			ThreadUtilities.requiresSwingThread( true, new Runnable()
			{
				@Override
				public void run()
				{

					TabTree.this.accountId = LoginLogic.getSession().getAccountId();
					TabTree.this.filter = MainFrame.getInstance().getTreePanel().getSearchField().getText();
					TabTree.this.folderMap.clear();
					TabTree.this.recordMap.clear();
					TabTree.this.unfiled.clear();

					TabTree.this.folderMap.putAll( folderMap );
					TabTree.this.recordMap.putAll( recordMap );
					TabTree.this.unfiled.addAll( unfiled );

					Logger.log( TabTree.class, "Build Tree with filter: ", filter );

					Record currentSelectedRecord = MainFrame.getInstance().getTreePanel().getSelectedRecord();
					loadTree( recordMap.size(), currentSelectedRecord == null ? null : currentSelectedRecord.getRecordUID() );

				}
			} );

	}


	private void loadTree( final int numberOfRecords, final RecordUID recordToSelect )
	{


		ThreadUtilities.requiresSwingThread( true, new Runnable()
		{
			@Override
			public void run()
			{

				// The selection listener is detached while nodes are replaced and the initial
				// selection is restored, so rebuilding and reselecting do not publish
				// SelectRecordEvent.
				TabTree.this.removeTreeSelectionListener( listener );


				final DefaultTreeModel model = (DefaultTreeModel)getModel();
				DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
				root.removeAllChildren();
				root.setUserObject( "ROOT" );


				try
				{
					// Folders go in one at a time through insertFolder, which keeps root folders
					// alphabetical and ahead of unfiled records whatever order the HashMap
					// iterates in.
					for ( Map.Entry<FolderID, DefaultMutableTreeNode> entry : folderMap.entrySet() )
					{
						insertFolder( model, entry.getValue(), entry.getKey().get() );
					}

					Collections.sort( unfiled, new Comparator<DefaultMutableTreeNode>()
					{
						@Override
						public int compare( DefaultMutableTreeNode o1, DefaultMutableTreeNode o2 )
						{
							return o1.toString().compareToIgnoreCase( o2.toString() );
						}
					} );

				}
				catch ( Exception e )
				{
					Logger.log( TabTree.class, "error loading tree: ", e );
					// On failure the root is already emptied and the listener is not re-added, so
					// the tree stays blank and silent until the next build.
					return;
				}


				// Unfiled records are appended after all folders, so they always sort below every
				// folder.
				for ( DefaultMutableTreeNode node : unfiled )
				{
					root.add( node );
				}


				model.reload();

				// expand all folders for small filtered results
				if ( !StringUtil.isBlank( filter ) && numberOfRecords <= 20 && !folderMap.isEmpty() )
				{

					for (int i = 0; i < root.getChildCount(); i++)
						expandPath( new TreePath(((DefaultMutableTreeNode)root.getChildAt( i )).getPath()) );
				}


				TabTree.this.setSelected( recordToSelect );

				// Re-added only after setSelected, so restoring the previous record does not fire
				// a selection event.
				TabTree.this.addTreeSelectionListener( listener );

			}
		} );


	}


	/**
	 * Manually set the selected node on a tree
	 */

	public void setSelected( RecordUID recordToSelect )
	{
		if (recordToSelect != null)
		{
			DefaultMutableTreeNode node = recordMap.get( recordToSelect );
			if ( node != null )
			{
				final TreePath path = new TreePath(node.getPath());
				getSelectionModel().setSelectionPath( path );
				scrollPathToVisible( path );
			}
		}
	}

	/**
	 * Registers the record in recordMap and, when needed, in folderMap. With updatingExistingTree
	 * false only the in-memory nodes are linked and loadTree attaches them later; with true the
	 * node goes straight into the live model at its alphabetical position.
	 */
	private DefaultMutableTreeNode insertIntoFolder( final Record r, final boolean updatingExistingTree, final boolean setSelected )
	{
		final DefaultMutableTreeNode recordNode = new DefaultMutableTreeNode( r );
		// Folders are keyed by the full folder string, so "a/b" and "a" are separate top-level
		// nodes; the tree holds only one level of folders.
		DefaultMutableTreeNode folderNode = folderMap.get( new FolderID( r.getFolder() ) );
		DefaultTreeModel model = (DefaultTreeModel)getModel();

		recordMap.put( r.getRecordUID(), recordNode );


		boolean newFolder = false;
		if ( folderNode == null )
		{
			if ( StringUtil.isBlank( r.getFolder() ) )
			{
				// Unfiled records go into this list even when updating a live tree; the list is
				// read only by loadTree.
				unfiled.add( recordNode );
				folderNode = null;
			}
			else
			{
				newFolder = true;
				folderNode = new DefaultMutableTreeNode( new TreeFolder( r ) );
				synchronized ( this )
				{
					folderMap.put( new FolderID( r.getFolder() ), folderNode );
				}
			}
		}
		else
		{

			// an existing folder is marked shared once it holds a shared record
			if ( r.isShared() )
			{
				((TreeFolder)folderNode.getUserObject()).setShared( true );
			}
		}

		/*
		 * Only modifies the tree when an individual record is updated or added, bulk updates have the loadTree() method called
		 */
		if ( updatingExistingTree )
		{
			if ( folderNode == null )
			{
				DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
				int index = root.getChildCount();
				// Finds the last record whose title sorts after r's; since children are
				// alphabetical, scanning to the end still lands on an index among the unfiled
				// records. Folder nodes are skipped, so with no larger title the record goes at
				// the end.
				for (int i = 0; i < index; i++)
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt( i );
					if (node.getUserObject() instanceof Record)
					{
						// if title of record r is greater than
						// record title in index i insert at index i
						if ( ((Record)node.getUserObject()).getTitle().compareToIgnoreCase( r.getTitle() ) > 0 )
						{
							index = i;
						}	
					}

				}

				model.insertNodeInto( recordNode, (DefaultMutableTreeNode)model.getRoot(), index );
				if ( setSelected )
				{
					final TreePath path = new TreePath(recordNode.getPath());
					setExpandedState( path, true );
					getSelectionModel().setSelectionPath( path );
					scrollPathToVisible( path );
				}

			}
			else
			{

				// a new folder has to be added to the existing tree first
				if ( newFolder )
				{
					insertFolder( model, folderNode, r.getFolder() );
				}

				// before inserting the child record into a new folder location
				// we need to find the best last index based on title

				int index = folderNode.getChildCount();
				// Every child of a folder is assumed to hold a Record; a different user
				// object would throw ClassCastException here.
				for (int i = 0; i < index; i++)
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)folderNode.getChildAt( i );

					// if title of record r is greater than
					// record title in index i insert at index i
					if ( ((Record)node.getUserObject()).getTitle().compareToIgnoreCase( r.getTitle() ) > 0 )
					{
						index = i;
					}	   
				}

				model.insertNodeInto( recordNode, folderNode, index );

				final TreePath path = new TreePath(recordNode.getPath());
				expandPath( path );
				if (setSelected)
				{
					getSelectionModel().setSelectionPath( path );
					scrollPathToVisible( path );
				}

			}
		}
		else
		{
			// if no folder node then it is an unfiled record
			if ( folderNode != null )
			{
				folderNode.add( recordNode );
			}
		}


		return recordNode;
	}

	private void insertFolder( DefaultTreeModel model, DefaultMutableTreeNode folderNode, String folderName )
	{
		/*
		 * Pull out into separate method so folders can be inserted into tree while
		 * still in alphabetical order
		 */
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
		// Starts at the end and moves the index to any later folder with a larger name or any
		// non-folder child, so a new folder always lands before the unfiled records, e.g. folders
		// [Bank, Work] and record X place "Home" at index 1.
		int folderIndex = root.getChildCount();
		for (int i = 0; i < folderIndex; i++)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt( i );
			if (node.getUserObject() instanceof TreeFolder)
			{
				// if the folder name is greater than
				// the folder name in index i insert at index i
				if ( ((TreeFolder)node.getUserObject()).getName().compareToIgnoreCase( folderName ) > 0 )
				{
					folderIndex = i;
				}	
			}
			else
				folderIndex = i;

		}

		model.insertNodeInto( folderNode, (DefaultMutableTreeNode)model.getRoot(), folderIndex );

	}


	/**
	 * Removes the record's existing node, drops its folder once empty, and re-inserts the record
	 * unless it was deleted (record null), so a renamed or moved record ends up in its new sorted
	 * place.
	 */
	private void updateNode( final DefaultMutableTreeNode root, final DefaultMutableTreeNode node, final Record record, final boolean setSelected )
	{
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		DefaultMutableTreeNode parent = null;
		if (node != null)
		{
			parent = (DefaultMutableTreeNode)node.getParent();
			if (parent != null)
			{
				model.removeNodeFromParent( node );
			}
		}
		
		// if the folder is now empty, then delete it from tree
		if (parent != root && parent != null && parent.getChildCount() == 0)
		{
			model.removeNodeFromParent( parent );
			// Uses the folder's display name as key, which matches the folderMap key only while
			// setParent has not shortened it.
			folderMap.remove( new FolderID( ((TreeFolder)parent.getUserObject()).name ) );
		}

		if ( record != null )
		{
			modifiedRecordNode = insertIntoFolder( record, true, setSelected );
		}
	}

	/*
	 * Serializes the handling of record modifications so that close edits are applied in order
	 */
	private final ReentrantLock lock = new ReentrantLock();

	@Subscribe
	public void processModifiedRecord( final RecordModifiedEvent event )
	{
		processModifiedRecords( event.accountId, event.modifiedRecords, false );
	}

	@Subscribe
	public void processDeletedRecord( final RecordDeletedEvent event )
	{
		processModifiedRecords( event.accountId, event.getRecords(), true );
	}

	/**
	 * Moves each modified record to its place in the tree, or removes the node of a deleted one.
	 * The records are taken from the session.
	 */
	private void processModifiedRecords( final String eventAccountId, final Collection<RecordUID> recordUIDs, final boolean deleted )
	{
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();

		// Only events for the account this tree was built for are handled; events for other
		// accounts are ignored.
		if (eventAccountId != null && eventAccountId.equals( accountId ) )
		{
			ThreadUtilities.lockAndRun( new LockMethod<Void>()
			{
				@Override
				public Void run()
				{

				for ( final RecordUID recordUID : recordUIDs )
				{
					// A modified record missing from the session (removed locally) is skipped.
					final Record record = deleted ? null : LoginLogic.getSession().getAllRecords().get( recordUID );
					if ( !deleted && record == null )
					{
						continue;
					}

					TreePath treePath = getSelectionPath();
					// filter must be non-null here; refreshTree sets it before accountId matches
					// any event.
					String[] matchStrings = filter.toLowerCase().split( "\\s+" );


					// Records that no longer match an active filter are left alone, so an edit
					// that stops matching does not remove the existing node.
					if ( deleted || StringUtil.isBlank( filter ) || RecordUtil.matchFilter( record, matchStrings ) )
					{
						final boolean setSelected;
						if ( treePath != null )
						{
							DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();

							// is the selected record the one we are updating?
							setSelected = selNode.getUserObject() instanceof Record
									&& ((Record)selNode.getUserObject()).getRecordUID().equals( recordUID );
						}
						else
						{
							setSelected = false;
						}

						// The tree panel's record is selected too, so a record it just saved shows
						// selected.
						Record panelRecord = MainFrame.getInstance().getTreePanel().getSelectedRecord();
						final boolean selectRecord = panelRecord != null && recordUID.equals( panelRecord.getRecordUID() );


						ThreadUtilities.requiresSwingThread( false, new Runnable()
						{
							@Override
							public void run()
							{

								modifiedRecordNode = null;

								DefaultMutableTreeNode node = recordMap.get( recordUID );


								if ( record != null && "d1".equals( record.getTitle() ) )
								{
									Logger.log( TabTree.class, "Record Modified Event: ", record, ", deleted: ", deleted, ", set selected: ", ( selectRecord || setSelected ), ", node: ", node );
								}

								if ( node != null )
								{
									// The stale entry is removed first; insertIntoFolder puts back
									// a new node under the same id unless the record was deleted.
									recordMap.remove( recordUID );
								}


								updateNode( root, node, record, setSelected || selectRecord );

								// When the hidden root is collapsed, e.g. after a reset left it
								// empty, its first row is expanded and the model reloaded so the
								// newly inserted node shows.
								boolean isExpanded = isExpanded( new TreePath(root.getPath()) );
								if (root.getChildCount() > 0 && !isExpanded)
								{
									expandRow( 0 );

									((DefaultTreeModel)getModel()).reload();

									// A reload collapses expanded paths, so the path to the
									// modified record is expanded again.
									if (modifiedRecordNode != null)
										setExpandedState( new TreePath(modifiedRecordNode.getPath()), true );
								}

							}
						} );

					}
				}


					return null;
				}
			}, null, lock );

		}
	}


}
