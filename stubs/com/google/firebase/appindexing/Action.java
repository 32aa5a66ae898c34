// Stand-in for Firebase App Indexing's Action: a user action on indexed content.
package com.google.firebase.appindexing;

public class Action {
}
