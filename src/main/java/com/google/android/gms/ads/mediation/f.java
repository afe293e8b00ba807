/*
 * Holds a View, two boolean flags and a Bundle for subclasses; the flags and Bundle have final
 * accessors, while d() and the View-taking and no-argument hooks can be overridden, and here those
 * hooks do nothing.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.aqx;

@aqx
public class f
{
  protected View d;
  protected boolean a;
  protected Bundle c = new Bundle();
  protected boolean b;
  
  public void a(View view) {}
  
  public final void a(boolean value)
  {
    a = value;
  }
  
  public final boolean a()
  {
    return a;
  }
  
  public void b(View view) {}
  
  public final void b(boolean value)
  {
    b = value;
  }
  
  public final boolean b()
  {
    return b;
  }
  
  public final Bundle c()
  {
    return c;
  }
  
  public void c(View view) {}
  
  public View d()
  {
    return d;
  }
  
  public void e() {}
}
