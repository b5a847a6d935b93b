// Stand-in: declares the outside controller service's Parcelable for aidl.
package com.greenthrottle.gcs.api;

parcelable ServiceStatusEvent;
