/*
 * Evaluates a script file with the "js" engine and returns the engine as an Invocable for calling
 * its functions. Returns null if reading, the engine lookup or the evaluation fails.
 */
package elrovex;

import IvUtil.Log;

import java.io.File;
import java.io.FileReader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class Scripter {

	public static Invocable compile(File f)
	{
		Invocable cs = null;
		try (FileReader fr = new FileReader(f))
		{
			ScriptEngineManager manager = new ScriptEngineManager();
			ScriptEngine engine = manager.getEngineByName("js");
			engine.eval(fr);
			cs = (Invocable)engine;
		}
		catch (Exception e)
		{
			cs = null;
			Log.logTrace(e);
		}
		return cs;
	}
}
