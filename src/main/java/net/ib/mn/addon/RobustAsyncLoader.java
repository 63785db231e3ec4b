package net.ib.mn.addon;

import android.content.Context;

/**
 * Default value,  try ~ catch provide class
 * @param <D>
 */
public abstract class RobustAsyncLoader<D> extends AsyncLoader<D> {
	private Exception error;
	private Object errorData;
	private D defaultResult;
	
	public RobustAsyncLoader(Context context){
		this(context, null);
	}
	
	public RobustAsyncLoader(Context context, D defaultResult){
		super(context);
		this.defaultResult = defaultResult;
	}

	@Override
	public D loadInBackground() {
		// result starts as defaultResult, so if doLoad throws, the loader delivers defaultResult
		// and keeps the exception for getError.
		D result = defaultResult;
		setError(null);
		try {
			result = doLoad();
		} catch (Exception e) {
			setError(e);
		}
		return result;
	}

	public Exception getError(){
		return error;
	}
	
	protected void setError(Exception error, Object errorData){
		this.error = error;
		this.errorData = errorData;
	}
	
	protected void setError(Exception error){
		setError(error, null);
	}
	
	/**
	 * Get the data loader. The method that must be implemented
	 * @return Data to result
	 */
	protected abstract D doLoad();
}
