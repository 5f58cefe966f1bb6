package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Generic Event class.
 * The type of an event is given by its metadata,
 * which is an instance of the EventMetaData class.
 */
public abstract class Event implements IDataCodable
{
  // ====================================================================
  // ---( Fields )---
  // ====================================================================

  /** Event metadata */
  protected EventMetaData metadata;


  // ====================================================================
  // ---( Constructor )---
  // ====================================================================

  /**
   * Constructor.
   * The metadata given to this Event must match the type of metadata
   * associated with this class.
   *
   * @param metadata Metadata for this Event
   */
  protected Event(EventMetaData metadata)
  {
    // Type-specific accessors in subclasses cast this object, so its class must match the
    // subclass.
    this.metadata = metadata;
  }


  // ====================================================================
  // ---( writer methods)---
  // ====================================================================

  /**
    * Set instance id.
    *
    * @param pid Instance id
    */
  public void setInstanceId(String pid)
  {
    metadata.setInstanceId( pid);
  }


  /**
   * Set (explicit) model id.
   *
   * @param mid Model id
   */
  public void setModelId(String mid)
  {
    metadata.setModelId( mid);
  }

  /**
   * Set model version.
   * 
   * @param modelVersion Model version
   */
  public void setModelVersion(String modelVersion){
	  metadata.setModelVersion(modelVersion);
  }

  /**
   * Set step id for the event target.
   *
   * @param tgt Unique step id of the target of the event.
   */
  public void setTargetStepId(String tgt)
  {
    metadata.setTargetStepId( tgt);
  }

  /**
    * Set substitute metadata
    *
    * @param metadata Substitute metadata; it must be compatible with
    *    the Event implementation
    */
  public void setMetaData(EventMetaData metadata)
  {
    // Replacing the metadata with an incompatible type makes later casts in subclasses throw
    // ClassCastException.
    this.metadata = metadata;
  }

  /**
   * Set a track count value in this Event's metadata.
   *
   * @param trackCount Track count value to set
   * @throws ProcessException Thrown if the metadata rejects the value.
   */
  public void setTrackCount(int trackCount) throws ProcessException
  {
      metadata.setTrackCount(trackCount);
  }


  // ====================================================================
  // ---( reader methods )---
  // ====================================================================

  /**
    * Get instance id
    */
  public String getInstanceId()
  {
    return metadata.getInstanceId();
  }


  /**
   * Get (explicit) model id
   */
  public String getModelId()
  {
    return metadata.getModelId();
  }
  
  /**
   * Get model version.
   */
  public String getModelVersion(){
	  return metadata.getModelVersion();
  }


  /**
   * Get step id for the event target.
   *
   * @return Step/activity id of the target of the event
   */
  public String getTargetStepId()
  {
    return metadata.getTargetStepId();
  }

  /**
    * Get metadata
    */
  public EventMetaData getMetaData()
  {
    return metadata;
  }


  /**
   * Get the track count value associated with this Event.
   *
   * @return int Value of the track count.
   */
  public int getTrackCount()
  {
    return metadata.getTrackCount();
  }

  /**
   * Get a string corresponding to the type id of the event's metadata.
   *
   * @return String Event type id.
   */
  public String getTypeId()
  {
    return metadata.getTypeId();
  }


  /**
   * Shortcut method that transforms an object implementing the
   * Event interface to a TransitionEvent.  This method will return null
   * if the class implementing Event is not a TransitionEvent.
   *
   * @return TransitionEvent instance of this object or null if
   * this Event is not a TransitionEvent.
   */
  public TransitionEvent asTransitionEvent()
  {
      // Base shortcuts return null; only the matching subclass overrides one to return itself.
      return null;
  }


  /**
   * Shortcut method that transforms an object implementing the
   * Event interface to a PublishedDocEvent.  This method will return null
   * if the class implementing Event is not a PublishedDocEvent.
   *
   * @return PublishedDocEvent instance of this object or null if
   * this Event is not a PublishedDocEvent.
   */
  public PublishedDocEvent asPublishedDocEvent()
  {
      return null;
  }

    /**
   * Shortcut method that transforms an object implementing the
   * Event interface to a BizDocEvent.  This method will return null
   * if the class implementing Event is not a BizDocEvent.
   *
   * @return BizDocEvent instance of this object or null if
   * this Event is not a BizDocEvent.
   */
  public BizDocEvent asBizDocEvent()
  {
    return null;
  }


  // ====================================================================
  // ---( IDataCodable )---
  // ====================================================================

  /**
   * Get an IData representation of this object.
   *
   * @return IData representation of this object.
   */
  public IData getIData()
  {
    // The metadata object itself goes in the IData, not its encoding; subclasses add their keys to
    // this document.
    return IDataFactory.create(new Object[][] {
                                 {"metaData", metadata}
                               });
  }


  /**
   * Get a java representation of the data in the input IData.
   *
   * @param data IData to extract data from and store.
   */
  public void setIData(IData data)
  {
    IDataCursor dataCursor = data.getCursor();

    // With no "metaData" key the current metadata is kept; any other type there throws
    // ClassCastException.
    if (dataCursor.first("metaData"))
    {
      metadata = (EventMetaData) dataCursor.getValue();
    }

    dataCursor.destroy();
  }


  // ====================================================================
  // ---( Overriding Object methods )---
  // ====================================================================

  public String toString()
  {
    // Builds a fresh IData on each call, so the text shows the current state of all fields.
    return getIData().toString();
  }
}
