/*
 * Wraps one study-info record that lives behind the long handle in swigCPtr and is reached only
 * through static EchosInterfaceJNI calls. Each getter and setter passes that handle, together with
 * this object, to a matching call, so no property value is stored in Java. The public constructor
 * creates a new record and owns it. delete, or finalize when the collector gets to it, frees the
 * record only if this object owns it, and in every case sets the handle to zero. Properties are
 * plain ints, Strings and one boolean, passed through with no checks on this side.
 */
package com.BrasaLin.Echos;

public class XtStudyInfo {
  /**
   * Handle to the record, or zero once delete has run; accessors called after that pass zero to
   * the native side.
   */
  private long swigCPtr;
  /**
   * True for objects made by the public constructor or returned by XtStudyInfoList.get; only then
   * does delete free the record.
   */
  protected boolean swigCMemOwn;

  /**
   * Stores the handle as given; cMemoryOwn decides whether this wrapper is responsible for freeing
   * it.
   */
  protected XtStudyInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps a null wrapper to a zero handle, so callers such as XtStudyInfoList.add can pass null
   * without a null check of their own.
   */
  protected static long getCPtr(XtStudyInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Reuses delete, so a record that was already released explicitly is not freed a second time
   * here.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit call racing with finalize cannot free the record twice. The
   * owned flag is cleared before the free call, and the handle is zeroed even when the record is
   * not owned, so a second call finds zero and does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtStudyInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Int flags are handed to the native side unchanged; no range or 0/1 check is done here.
   */
  public void setExists(int value) {
    EchosInterfaceJNI.XtStudyInfo_Exists_set(swigCPtr, this, value);
  }

  public int getExists() {
    return EchosInterfaceJNI.XtStudyInfo_Exists_get(swigCPtr, this);
  }

  public void setIsGeoDepth(int value) {
    EchosInterfaceJNI.XtStudyInfo_IsGeoDepth_set(swigCPtr, this, value);
  }

  public int getIsGeoDepth() {
    return EchosInterfaceJNI.XtStudyInfo_IsGeoDepth_get(swigCPtr, this);
  }

  public void setIsEchos(int value) {
    EchosInterfaceJNI.XtStudyInfo_IsEchos_set(swigCPtr, this, value);
  }

  public int getIsEchos() {
    return EchosInterfaceJNI.XtStudyInfo_IsEchos_get(swigCPtr, this);
  }

  public void setIsProjectWithWellDB(int value) {
    EchosInterfaceJNI.XtStudyInfo_IsProjectWithWellDB_set(swigCPtr, this, value);
  }

  public int getIsProjectWithWellDB() {
    return EchosInterfaceJNI.XtStudyInfo_IsProjectWithWellDB_get(swigCPtr, this);
  }

  /**
   * No null check is made here; whatever String is given, null included, goes straight to the
   * native call.
   */
  public void setAppList(String value) {
    EchosInterfaceJNI.XtStudyInfo_AppList_set(swigCPtr, this, value);
  }

  public String getAppList() {
    return EchosInterfaceJNI.XtStudyInfo_AppList_get(swigCPtr, this);
  }

  public void setIsReadable(int value) {
    EchosInterfaceJNI.XtStudyInfo_IsReadable_set(swigCPtr, this, value);
  }

  public int getIsReadable() {
    return EchosInterfaceJNI.XtStudyInfo_IsReadable_get(swigCPtr, this);
  }

  public void setIsMetadataModifiable(int value) {
    EchosInterfaceJNI.XtStudyInfo_IsMetadataModifiable_set(swigCPtr, this, value);
  }

  public int getIsMetadataModifiable() {
    return EchosInterfaceJNI.XtStudyInfo_IsMetadataModifiable_get(swigCPtr, this);
  }

  public void setName(String value) {
    EchosInterfaceJNI.XtStudyInfo_Name_set(swigCPtr, this, value);
  }

  public String getName() {
    return EchosInterfaceJNI.XtStudyInfo_Name_get(swigCPtr, this);
  }

  public void setNaturalName(String value) {
    EchosInterfaceJNI.XtStudyInfo_NaturalName_set(swigCPtr, this, value);
  }

  public String getNaturalName() {
    return EchosInterfaceJNI.XtStudyInfo_NaturalName_get(swigCPtr, this);
  }

  public void setAlternateName(String value) {
    EchosInterfaceJNI.XtStudyInfo_AlternateName_set(swigCPtr, this, value);
  }

  public String getAlternateName() {
    return EchosInterfaceJNI.XtStudyInfo_AlternateName_get(swigCPtr, this);
  }

  public void setEposCreator(String value) {
    EchosInterfaceJNI.XtStudyInfo_EposCreator_set(swigCPtr, this, value);
  }

  public String getEposCreator() {
    return EchosInterfaceJNI.XtStudyInfo_EposCreator_get(swigCPtr, this);
  }

  /**
   * PrivateStudy is the only property typed as boolean rather than int or String.
   */
  public void setPrivateStudy(boolean value) {
    EchosInterfaceJNI.XtStudyInfo_PrivateStudy_set(swigCPtr, this, value);
  }

  public boolean getPrivateStudy() {
    return EchosInterfaceJNI.XtStudyInfo_PrivateStudy_get(swigCPtr, this);
  }

  public void setOwner(String value) {
    EchosInterfaceJNI.XtStudyInfo_Owner_set(swigCPtr, this, value);
  }

  public String getOwner() {
    return EchosInterfaceJNI.XtStudyInfo_Owner_get(swigCPtr, this);
  }

  public void setPrimaryUser(String value) {
    EchosInterfaceJNI.XtStudyInfo_PrimaryUser_set(swigCPtr, this, value);
  }

  public String getPrimaryUser() {
    return EchosInterfaceJNI.XtStudyInfo_PrimaryUser_get(swigCPtr, this);
  }

  /**
   * Returns the raw int; XtSurveyType.swigToEnum can turn codes 0 to 2 into constants, and any
   * other code makes it throw.
   */
  public void setSurveyType(int value) {
    EchosInterfaceJNI.XtStudyInfo_SurveyType_set(swigCPtr, this, value);
  }

  public int getSurveyType() {
    return EchosInterfaceJNI.XtStudyInfo_SurveyType_get(swigCPtr, this);
  }

  public void setStudyType(int value) {
    EchosInterfaceJNI.XtStudyInfo_StudyType_set(swigCPtr, this, value);
  }

  public int getStudyType() {
    return EchosInterfaceJNI.XtStudyInfo_StudyType_get(swigCPtr, this);
  }

  public void setHost(String value) {
    EchosInterfaceJNI.XtStudyInfo_Host_set(swigCPtr, this, value);
  }

  public String getHost() {
    return EchosInterfaceJNI.XtStudyInfo_Host_get(swigCPtr, this);
  }

  public void setStudyAtHost(String value) {
    EchosInterfaceJNI.XtStudyInfo_StudyAtHost_set(swigCPtr, this, value);
  }

  public String getStudyAtHost() {
    return EchosInterfaceJNI.XtStudyInfo_StudyAtHost_get(swigCPtr, this);
  }

  public void setStudyDir(String value) {
    EchosInterfaceJNI.XtStudyInfo_StudyDir_set(swigCPtr, this, value);
  }

  public String getStudyDir() {
    return EchosInterfaceJNI.XtStudyInfo_StudyDir_get(swigCPtr, this);
  }

  public void setStudyPath(String value) {
    EchosInterfaceJNI.XtStudyInfo_StudyPath_set(swigCPtr, this, value);
  }

  public String getStudyPath() {
    return EchosInterfaceJNI.XtStudyInfo_StudyPath_get(swigCPtr, this);
  }

  public void setComment(String value) {
    EchosInterfaceJNI.XtStudyInfo_Comment_set(swigCPtr, this, value);
  }

  public String getComment() {
    return EchosInterfaceJNI.XtStudyInfo_Comment_get(swigCPtr, this);
  }

  public void setUniqueID(String value) {
    EchosInterfaceJNI.XtStudyInfo_UniqueID_set(swigCPtr, this, value);
  }

  public String getUniqueID() {
    return EchosInterfaceJNI.XtStudyInfo_UniqueID_get(swigCPtr, this);
  }

  public void setWorkUnit(String value) {
    EchosInterfaceJNI.XtStudyInfo_WorkUnit_set(swigCPtr, this, value);
  }

  public String getWorkUnit() {
    return EchosInterfaceJNI.XtStudyInfo_WorkUnit_get(swigCPtr, this);
  }

  public void setDatastore(String value) {
    EchosInterfaceJNI.XtStudyInfo_Datastore_set(swigCPtr, this, value);
  }

  public String getDatastore() {
    return EchosInterfaceJNI.XtStudyInfo_Datastore_get(swigCPtr, this);
  }

  public void setDatastoreVersion(String value) {
    EchosInterfaceJNI.XtStudyInfo_DatastoreVersion_set(swigCPtr, this, value);
  }

  public String getDatastoreVersion() {
    return EchosInterfaceJNI.XtStudyInfo_DatastoreVersion_get(swigCPtr, this);
  }

  public void setCreateUser(String value) {
    EchosInterfaceJNI.XtStudyInfo_CreateUser_set(swigCPtr, this, value);
  }

  public String getCreateUser() {
    return EchosInterfaceJNI.XtStudyInfo_CreateUser_get(swigCPtr, this);
  }

  public void setCreateDate(String value) {
    EchosInterfaceJNI.XtStudyInfo_CreateDate_set(swigCPtr, this, value);
  }

  public String getCreateDate() {
    return EchosInterfaceJNI.XtStudyInfo_CreateDate_get(swigCPtr, this);
  }

  public void setModifyUser(String value) {
    EchosInterfaceJNI.XtStudyInfo_ModifyUser_set(swigCPtr, this, value);
  }

  public String getModifyUser() {
    return EchosInterfaceJNI.XtStudyInfo_ModifyUser_get(swigCPtr, this);
  }

  public void setModifyDate(String value) {
    EchosInterfaceJNI.XtStudyInfo_ModifyDate_set(swigCPtr, this, value);
  }

  public String getModifyDate() {
    return EchosInterfaceJNI.XtStudyInfo_ModifyDate_get(swigCPtr, this);
  }

  public void setGeologAppPath(String value) {
    EchosInterfaceJNI.XtStudyInfo_GeologAppPath_set(swigCPtr, this, value);
  }

  public String getGeologAppPath() {
    return EchosInterfaceJNI.XtStudyInfo_GeologAppPath_get(swigCPtr, this);
  }

  /**
   * Allocates a fresh record through EchosInterfaceJNI and takes ownership, so delete or finalize
   * will free it.
   */
  public XtStudyInfo() {
    this(EchosInterfaceJNI.new_XtStudyInfo(), true);
  }

}
