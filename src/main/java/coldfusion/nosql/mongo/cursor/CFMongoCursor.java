/*
 * Exposes a driver MongoCursor to scripts as a read-only scope. Methods advance the cursor while
 * tracking the last value read and a running count. Property reads such as current, currentcount,
 * id, address and isclosed resolve through a static table of getters keyed by lower-case name, and
 * the same table feeds getMetadata for dumps. Binding, unbinding and cloning throw
 * UnsupportedOperationException.
 */
package coldfusion.nosql.mongo.cursor;

import coldfusion.nosql.mongo.MongoUtils;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.Scope;
import coldfusion.util.CFDumpable;

import com.mongodb.ServerAddress;
import com.mongodb.ServerCursor;
import com.mongodb.annotations.NotThreadSafe;
import com.mongodb.client.MongoCursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

@NotThreadSafe
@GenerateCFInvoke
public class CFMongoCursor<T> extends Scope implements CFDumpable
{
  private MongoCursor<T> cursor;
  private T current;
  /**
   * Counts the values returned by next, and by tryNext when it returns non-null, since creation or
   * the last close.
   */
  private long count;
  private boolean closed;

  public CFMongoCursor(MongoCursor<T> cursor)
  {
    this.cursor = cursor;
  }

  /**
   * After close, current is null and currentcount is 0, while isclosed reads true.
   */
  public CFMongoCursor<T> close()
  {
    cursor.close();
    closed = true;
    current = null;
    count = 0;
    return this;
  }

  public boolean hasNext()
  {
    return cursor.hasNext();
  }

  public T next()
  {
    current = cursor.next();
    ++count;
    return current;
  }

  public T current()
  {
    return current;
  }

  public long currentCount()
  {
    return count;
  }

  public T tryNext()
  {
    // A null result leaves current and count unchanged.
    T value = cursor.tryNext();
    if (value != null)
    {
      ++count;
      current = value;
    }
    return value;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public long getId()
  {
    // Returns 0 when there is no server cursor, including after close, when getServerCursor maps
    // the driver's IllegalStateException to null.
    ServerCursor serverCursor = getServerCursor();
    if (serverCursor == null)
    {
      return 0;
    }
    return serverCursor.getId();
  }

  /**
   * Consumes only the remaining values and returns how many there were, while also advancing count
   * and current. For example, after 3 reads with 2 left, itcount returns 2 and currentcount
   * becomes 5.
   */
  public int itcount()
  {
    int n = 0;
    while (hasNext())
    {
      next();
      ++n;
    }
    return n;
  }

  public Map getAddress()
  {
    return MongoUtils.toMap(getServerAddress());
  }

  protected ServerAddress getServerAddress()
  {
    try
    {
      // The driver throws IllegalStateException once the cursor is closed; null is returned
      // instead.
      return cursor.getServerAddress();
    } catch (IllegalStateException e)
    {
      return null;
    }
  }

  protected ServerCursor getServerCursor()
  {
    try
    {
      return cursor.getServerCursor();
    } catch (IllegalStateException e)
    {
      return null;
    }
  }

  @Override
  public Object getMetadata()
  {
    Map<String, Object> metadata = new HashMap<>();
    // Runs every getter in the table, so a dump also queries the driver for id and address.
    variableResolveMap.forEach((key, value) ->
    {
      metadata.put(key, value.apply(this));
    });
    return metadata;

  }

  @Override
  public String getLabel()
  {
    return "MongoDB Cursor";
  }

  @Override
  protected void bindName(String name, Object obj) throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void bindName_Final(String name, Object obj) throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void unbindName(String name) throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Object resolveName(String name)
  {
    // Lower-casing makes lookups case-insensitive: "CURRENT" resolves like "current".
    name = name.toLowerCase();
    Function<CFMongoCursor, Object> function = variableResolveMap.get(name);
    if (function != null)
    {
      return function.apply(this);
    }
    return null;
  }

  @Override
  protected boolean containsName(String name) throws UnsupportedOperationException
  {
    name = name.toLowerCase();
    return variableResolveMap.containsKey(name);
  }


  @Override
  protected Iterator getNames() throws UnsupportedOperationException
  {
    return variableResolveMap.keySet().iterator();
  }

  /**
   * Keys must be lower-case, because resolveName and containsName lower the name before looking it
   * up.
   */
  private static final Map<String, Function<CFMongoCursor, Object>> variableResolveMap = new HashMap<>();

  static {
    variableResolveMap.put("current", cs -> cs.current);
    variableResolveMap.put("address", cs -> cs.getAddress());
    variableResolveMap.put("currentcount", cs -> cs.currentCount());
    variableResolveMap.put("id", cs -> cs.getId());
    variableResolveMap.put("isclosed", cs -> cs.closed);
  }
}
