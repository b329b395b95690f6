package game;

import java.io.DataInputStream;

public class EventTable
{
	public short id;

	private short defaultValue;

	public int[] keys;

	public byte[] counts;

	private short[] values;

	private boolean repeatable;

	public void read(DataInputStream dis) throws Exception
	{
		this.id = dis.readShort();
		this.defaultValue = dis.readShort();
		this.repeatable = dis.readBoolean();
		// The count is a signed byte, so there are at most 127 entries. A negative count fails at
		// array allocation.
		int n = dis.readByte();
		this.keys = new int[n];
		this.counts = new byte[n];
		this.values = new short[n];
		n = 0;
		while(n < this.keys.length)
		{
			this.keys[n] = dis.readShort();
			this.counts[n] = dis.readByte();
			this.values[n] = dis.readShort();
			n++;
		}
	}

	/**
	 * Returns the first entry matching the target's item id that still has a positive count, or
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
	 * counts are used up, defaultValue replaces any matched value.
	 */
	public int consume(TimedEffect e)
	{
		short index = -1;
		short index2 = -1;
		final int index3 = GameController.indexOf(GameController.itemIds[e.getItemIndex()], this.keys);
		if (index3 >= 0 && this.counts[index3] != 0)
		{
			index2 = this.values[index3];
			if (GameController.isItemStackable(e.getItemIndex()) && this.repeatable)
			{
				e.removeCount(this.counts[index3]);
			}
			this.counts[index3] = 0;
			index = this.values[index3];
		}
		if (this.allUsed())
		{
			index = this.defaultValue;
		}
		return index;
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
