// The engine stand-in's record (stubs/engine/engine.c): every call the project makes into the game engine's
// native library lands here, in order; the start and the tests read it.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine
{
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			String list = Arrays.deepToString(args); // arrays among the args shown by their content
			return name + "(" + list.substring(1, list.length() - 1) + ")";
		}
	}

	public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

	public static void record(String name, Object[] args)
	{
		calls.add(new Call(name, args));
	}

	public static List<Call> named(String name)
	{
		List<Call> found = new ArrayList<Call>();
		synchronized (calls)
		{
			for (Call call : calls)
				if (call.name.equals(name))
					found.add(call);
		}
		return found;
	}

	public static Call last(String name)
	{
		List<Call> found = named(name);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	public static void clear()
	{
		calls.clear();
	}
}
