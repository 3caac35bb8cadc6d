package com.adobe.csi.internal.ncomm;

import com.adobe.csi.ncomm.ICsiResponseBuilderFactory;

/**
 * Factory for response builders, whose constructor is package-private
 */
public class CsiResponseBuilderFactory implements ICsiResponseBuilderFactory {

  /**
   * A fresh builder per call, since a builder holds the state of one response.
   */
  public CsiResponseBuilder getNewInstance() {
    return new CsiResponseBuilder();
  }
}
