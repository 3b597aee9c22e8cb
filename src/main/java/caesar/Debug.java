package caesar;

/**
 * Progress and error messages of a packaging run.
 */
public class Debug {

	/**
	 * Prints the message as one line on standard output.
	 */
	public static void log(String message){
		System.out.println(message);
	}

	/**
	 * Prints the message and the exception's stack trace on standard error.
	 */
	public static void warn(String message, Exception e){
		System.err.println(message);
		// The stack trace also goes to standard error, after the message line.
		e.printStackTrace();
	}

}
