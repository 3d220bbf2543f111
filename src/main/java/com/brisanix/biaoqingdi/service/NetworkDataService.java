/*
 * DataService subclass that adds nothing, so it behaves only as the Binder base it inherits.
 */
package com.brisanix.biaoqingdi.service;

public class NetworkDataService extends DataService{
}
