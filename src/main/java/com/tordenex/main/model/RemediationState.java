/*
 * Holds one loaded remediation: the raw JSON, the context and remediation ids, and per-section
 * ISBN and download-status maps, all non-null from construction onward.
 */
package com.tordenex.main.model;

import java.util.HashMap;

public class RemediationState
{
  public String contextId;
  public String rawJson;
  public String remediationId;
  public HashMap<String, String> sectionIsbns;
  public HashMap<String, Integer> sectionStatuses;

  public RemediationState() {
	  contextId = "";
	  rawJson = "";
	  remediationId = "";
	  sectionIsbns = new HashMap<String, String>(); // sectionId => isbn
	  sectionStatuses = new HashMap<String, Integer>();//sectionId => downloadStatus
  }

}
