package game;

import java.io.DataInputStream;

public class EventTable
{
	public short id;

	private short doneQuest;

	public int[] keys;

	public byte[] counts;

	private short[] questIds;

	private boolean consumesItems;

	public void read(DataInputStream dis) throws Exception
	{
		this.id = dis.readShort();
		this.doneQuest = dis.readShort();
		this.consumesItems = dis.readBoolean();
		// The count is a signed byte, so there are at most 127 entries. A negative count fails at
		// array allocation.
		int n = dis.readByte();
		this.keys = new int[n];
		this.counts = new byte[n];
		this.questIds = new short[n];
		n = 0;
		while(n < this.keys.length)
		{
			this.keys[n] = dis.readShort();
			this.counts[n] = dis.readByte();
			this.questIds[n] = dis.readShort();
			n++;
		}
	}

	/**
	 * Returns the first entry matching the slot's item id that still has a positive count, or
	 * -1.
	 */
	public int findIndex(TimedEffect e)
	{
		int i;
		for (i = 0; i < this.keys.length; i++)
		{
			if (GameController.itemIds[e.getItemIndex()] == this.keys[i] && this.counts[i] > 0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each matched entry is zeroed, so it pays out once. Returns -1 with no live match. Once all
	 * counts are used up, doneQuest replaces any matched quest.
	 */
	public int consume(TimedEffect e)
	{
		short questId = -1;
		final int entry = GameController.indexOf(GameController.itemIds[e.getItemIndex()], this.keys);
		if (entry >= 0 && this.counts[entry] != 0)
		{
			if (GameController.isItemStackable(e.getItemIndex()) && this.consumesItems)
			{
				e.removeCount(this.counts[entry]);
			}
			this.counts[entry] = 0;
			questId = this.questIds[entry];
		}
		if (this.allUsed())
		{
			questId = this.doneQuest;
		}
		return questId;
	}

	public boolean allUsed()
	{
		// An empty table counts as all used.
		for (int n = this.counts.length; --n >= 0;)
		{
			final byte count = this.counts[n];
			if (count > 0)
			{
				return false;
			}
		}
		return true;
	}
}
