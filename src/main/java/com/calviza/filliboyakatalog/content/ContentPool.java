package com.calviza.filliboyakatalog.content;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import java.util.HashMap;
import java.util.Stack;

/**
 * Class for storing content objects so that they can be reused.
 * Whether those content objects are used or not does not depend on this class.
 * It only depends on what class needs the content. However, the caller must
 * ensure that the content is not currently rendered anywhere. That is,
 * the content must not have a parent.
 * 
 */
public class ContentPool
{
	/**
	 * The content must already be detached from any parent or this throws. It is told to exit the
	 * far state before being pooled, so pooled content holds no loaded resources.
	 */
	public static void returnContent(IContent content)
	{
		if (content.getView().getParent() != null)
			throw new IllegalArgumentException(
					"Content made available for recycling must not be attached to a parent view.");

		content.getLifecycleDelegate().onExitFar();
		Class<?> contentType = content.getClass();

		synchronized (_returnedContent)
		{
			// One stack per concrete class, so takeContent must be given the exact runtime class,
			// not an interface.
			ContentPoolStack stack = _returnedContent.get(contentType);
			if (stack == null)
			{
				stack = new ContentPoolStack();
				_returnedContent.put(contentType, stack);
			}

			// If the stack is full, the push is dropped silently and the content is not kept.
			stack.push(content);
		}
		
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Making content of class type %s available for later reuse.", contentType);
	}

	/**
	 * Returns null when nothing of that class is pooled; callers must create new content in that
	 * case.
	 */
	public static IContent takeContent(Class<?> contentType)
	{
		synchronized (_returnedContent)
		{
			ContentPoolStack stack = _returnedContent.get(contentType);
			IContent result = null;

			if (stack != null && stack.size() > 0)
			{
			    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Reusing content of class type %s", contentType);
				result = stack.pop();
			}

			return result;
		}
	}

	/**
	 * Creates the stack if needed, so a limit can be set before any content is returned.
	 */
	public static void setMaxPoolSize(Class<?> contentType, int maxPoolSize)
	{
		synchronized (_returnedContent)
		{
			ContentPoolStack stack = _returnedContent.get(contentType);
			if (stack == null)
			{
				stack = new ContentPoolStack();
				_returnedContent.put(contentType, stack);
			}

			stack.setMaxPoolSize(maxPoolSize);
		}
	}

	private static class ContentPoolStack extends Stack<IContent>
	{
		/**
		 * Applies to each class until setMaxPoolSize is called for it.
		 */
		private static final int DEFAULT_MAX_POOL_SIZE = 3;
		private static final long serialVersionUID = 42;

		private int _maxPoolSize = DEFAULT_MAX_POOL_SIZE;

		@Override
		public IContent push(IContent object)
		{
			IContent returnVal = null;

			if (size() < _maxPoolSize)
				returnVal = super.push(object);

			return returnVal;
		}

		public void setMaxPoolSize(int maxPoolSize)
		{
			// Zero or a negative value disables pooling for that class. Surplus entries are
			// dropped from the top.
			_maxPoolSize = (maxPoolSize > 0 ? maxPoolSize : 0);

			while (size() > _maxPoolSize)
				pop();

			ensureCapacity(_maxPoolSize);
		}
	}

	/**
	 * Shared by all threads; every access locks this map.
	 */
	private static final HashMap<Class<?>, ContentPoolStack> _returnedContent = new HashMap<Class<?>, ContentPoolStack>();
}
