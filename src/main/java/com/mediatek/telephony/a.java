/*
 * Every method and the constructor throw RuntimeException("Stub!"), so the class supplies only
 * signatures and creating one always fails.
 */
package com.mediatek.telephony;

import android.content.Context;

public class a
{
  public a(Context context)
  {
    throw new RuntimeException("Stub!");
  }
  
  public int a(int index)
  {
    throw new RuntimeException("Stub!");
  }
  
  public String b(int index)
  {
    throw new RuntimeException("Stub!");
  }
  
  public String c(int index)
  {
    throw new RuntimeException("Stub!");
  }
  
  public int d(int index)
  {
    throw new RuntimeException("Stub!");
  }
}
