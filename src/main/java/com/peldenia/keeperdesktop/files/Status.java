package com.peldenia.keeperdesktop.files;

import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.gui.GlobalEventBus;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

public class Status {
	public static enum State {
		FINISHED, DONE, COMPLETED, PENDING, GENERATING, PAUSED, 
		SAVING, SAVED, GENERATED("Generated"), PROCESSING("Processing"), UPLOADING("encrypting_and_uploading"), UPLOADED("Uploaded"); 
		
		public String message;
		private State(String message) {
			this.message = message;
		}
		/**
		 * Constants without an explicit message use their own name as the message.
		 */
		private State() {
			message = this.toString();
		}
		
	}
	
	public static enum Condition {
		OK, WARNING, ERROR, CANCELED,
		;
	}
	
	/**
	 * Every status starts as OK and PENDING, and its start time is fixed at construction.
	 */
	public Status (String untranslatedName, boolean track) {
		this.untranslatedName = untranslatedName;
		condition = Condition.OK;
		state = State.PENDING;
		startTime = System.currentTimeMillis();
		this.track = track;
	}
	
	@Override
	public String toString(){
		StringBuilder s = new StringBuilder();
		if (!StringUtil.isBlank(untranslatedName)) {
			s.append(Translation.get(untranslatedName));
		}
		if (!StringUtil.isBlank(message)) {
			if (s.length() > 0) {
				s.append(" ");
			}
			s.append(message);
		}
		return s.toString();
	}
	
	public void doWork(long amountOfWorkDone) {
		// Capped at amountToDo, so a zero amountToDo pins amountDone at zero. The uncapped
		// increment is then passed on to the parent, which caps it against its own total.
		applyAmountDone( Math.min( amountToDo, amountDone + amountOfWorkDone ) );  
        if( parent != null ) {
        	parent.doWork(amountOfWorkDone);
        }
	}
	
	public int percentDone() {
		if( amountToDo < 1 ){
			return -1;
		}
		// Integer percentage truncated toward zero, e.g. 2 of 3 done gives 66. Returns -1 when
		// amountToDo is zero or negative, so callers treat -1 as no measurable progress.
		return (int)(( (double)amountDone / (double)amountToDo ) * 100);
	}

	public boolean isProgressive() {
		return ( amountToDo > 0 );
	}
	
	private State state;
	private Condition condition;	
	private String message;
	private long amountToDo;
	private long amountDone;
	private final Set<Status> children = new HashSet<Status>();
	private Status parent;
	private String untranslatedName;
	private final long startTime;
	private boolean track;
		
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public State getState() {
		return state;
	}
	public void setState(State state) {
		this.state = state;
	}
	public Condition getCondition() {
		return condition;
	}
	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void update(Observable o, Object arg) {
		Logger.log(null, "received: ", arg, " from ", o);
	}
	
	public synchronized void addChild(Status child){
		// The parent link is set before the child joins the set; removeChild drops the child from
		// the set but leaves its parent link in place.
		child.setParent(this);
		children.add(child);
	}

	public synchronized void removeChild(Status child){
		if(children != null) children.remove(child);
	}

	/**
	 * @return the amountToDo
	 */
	public long getAmountToDo() {
		return amountToDo;
	}

	/**
	 * @param amountToDo the amountToDo to set
	 */
	public void setAmountToDo(long amountToDo) {
		this.amountToDo = amountToDo;
	}

	/**
	 * @return the amountDone
	 */
	public long getAmountDone() {
		return amountDone;
	}

	/**
	 * @param amountDone the amountDone to set
	 */
	public void setAmountDone(long amountDone) {
		// Propagates the change upward as work done on the parent, so a parent's amountDone is
		// summed over its children. An event is sent for this status and then
		// for each ancestor in turn.
		long delta = amountDone - this.amountDone;
		applyAmountDone(amountDone);
		if (parent != null) {
			parent.doWork(delta);
			GlobalEventBus.sendEvent(parent);
		}
	}

	private void applyAmountDone(long amountDone) {
		this.amountDone = amountDone;
		GlobalEventBus.sendEvent(this);
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return the parent
	 */
	public Status getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(Status parent) {
		this.parent = parent;
	}

	/**
	 * @return the children
	 */
	public Set<Status> getChildren() {
		// Returns the live set, not a copy, so callers iterating it race with addChild and
		// removeChild.
		return children;
	}

	public String getName(){
		return Translation.get(untranslatedName);
	}

	/**
	 * @return the track
	 */
	public boolean isTrack() {
		return track;
	}

	/**
	 * @param track the track to set
	 */
	public void setTrack(boolean track) {
		this.track = track;
	}

	/**
	 * @return the untranslatedName
	 */
	public String getUntranslatedName() {
		return untranslatedName;
	}

	/**
	 * @param untranslatedName the untranslatedName to set
	 */
	public void setUntranslatedName(String untranslatedName) {
		this.untranslatedName = untranslatedName;
	}
}
