package game.tile;

/**
 * A script event and the queue that runs a script's events.
 * 
 * <p>As an event, the hundreds digit of type picks who handles it (0 the
 * controller, 1 the player, 3 a map object), args holds its parameters, next
 * is the index of the event that follows it in its queue (-1 for none) and
 * autoRun makes the script start it in the same call that reached it.
 * 
 * <p>As a queue (built by createQueue), it holds the events of one script in
 * slots, the index of the current event and that event's state. A finished or
 * empty queue hands out an event of type 0, which the script reads as its end.
 */
public class Message {

	/**
	 * State of the current event: not started yet.
	 */
	public static final byte NOT_STARTED = 0;

	/**
	 * State of the current event: started, ticked until it reports done.
	 */
	public static final byte RUNNING = 1;

	/**
	 * State of a queue whose script has ended.
	 */
	public static final byte FINISHED = 2;

	/**
	 * The event handed out by a finished or empty queue.
	 */
	private static final Message END = new Message(0);

	/**
	 * The kind of event; 0 or less is no event.
	 */
	public int type;

	/**
	 * The event's parameters.
	 */
	public int[] args;

	/**
	 * The slot of the event that follows this one, or -1.
	 */
	public short next;

	/**
	 * True when the event starts in the same call that reaches it.
	 */
	public boolean autoRun;

	/**
	 * The queue's events, one per slot.
	 */
	private Message[] events;

	/**
	 * The slot of the current event.
	 */
	private int index;

	/**
	 * The state of the current event (NOT_STARTED, RUNNING) or FINISHED.
	 */
	private byte state;

	public Message() {
		this(0);
	}

	public Message(int type) {
		this.type = type;
		this.args = new int[0];
		this.next = -1;
	}

	/**
	 * Creates an empty queue of count slots; its current event is slot 0, not
	 * started.
	 * 
	 * @param count is the number of events of the script.
	 * @return the queue.
	 */
	public static Message createQueue(int count) {
		Message queue = new Message(0);
		queue.events = new Message[count];
		queue.index = 0;
		queue.state = count > 0 ? NOT_STARTED : FINISHED;
		return queue;
	}

	/**
	 * Puts an event into a slot of the queue.
	 * 
	 * @param slot is the index in the queue.
	 * @param event is the event to store.
	 */
	public void set(int slot, Message event) {
		events[slot] = event;
	}

	/**
	 * @return the current event, or an event of type 0 once the queue is
	 *         finished (or when the slot holds none).
	 */
	public Message current() {
		if (state == FINISHED || index < 0 || index >= events.length || events[index] == null) {
			return END;
		}
		return events[index];
	}

	/**
	 * @return the state of the current event: NOT_STARTED, RUNNING or
	 *         FINISHED.
	 */
	public byte getState() {
		return state;
	}

	/**
	 * Marks the current event as started.
	 */
	public void markStarted() {
		if (state != FINISHED) {
			state = RUNNING;
		}
	}

	/**
	 * Makes the event in the given slot the current one, not started yet. A
	 * slot outside the queue finishes it.
	 * 
	 * @param slot is the index of the event to go to.
	 */
	public void jump(int slot) {
		if (slot < 0 || slot >= events.length) {
			finish();
			return;
		}
		index = slot;
		state = NOT_STARTED;
	}

	/**
	 * Ends the queue: current() then hands out an event of type 0.
	 */
	public void finish() {
		index = events.length;
		state = FINISHED;
	}

	/**
	 * @return the number of slots of the queue.
	 */
	public int size() {
		return events.length;
	}
}
