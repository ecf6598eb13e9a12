/*
 * Stand-in for the game server's transactional database (limax zdb), which no registry serves and
 * which is not rebuilt here. call runs the procedure at once, with no transaction, and hands back
 * what it threw.
 */
package limax.zdb;

public interface Procedure
{
	boolean process() throws Exception;

	static Result call(Procedure procedure)
	{
		try
		{
			procedure.process();
			return new Result(null);
		}
		catch (Exception e)
		{
			return new Result(e);
		}
	}

	final class Result
	{
		private final Throwable exception;

		Result(Throwable exception)
		{
			this.exception = exception;
		}

		public Throwable getException()
		{
			return exception;
		}
	}
}
