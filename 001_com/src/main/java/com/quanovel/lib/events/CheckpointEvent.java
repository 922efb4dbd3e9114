/*
 * A checkpoint session event, stamped with the current time, whose map adds the checkpoint name
 * under checkpoint_id.
 */
package com.quanovel.lib.events;

import java.util.Map;

public class CheckpointEvent extends SessionEvent
{
	private static final long serialVersionUID = -6343114346420640141L;

	private final String mCheckpointName;

	public CheckpointEvent(String checkpointName)
	{
		super(SessionEvent.TYPE_CHECKPOINT);
		mCheckpointName = checkpointName;
	}

	@Override
	public Map<String, Object> toMap()
	{
		Map<String, Object> params = super.toMap();

		params.put("checkpoint_id", mCheckpointName);

		return params;
	}

	@Override
	public String toString()
	{
		// Prints the type followed by the quoted name, e.g. checkpoint name:"login".
		return mType + " name:\"" + mCheckpointName + '\"';
	}
}
