package com.adobe.csi.core.model;

/**
 * Interface of an object that implements the visitor design pattern used by
 * domain model classes
 * 
 */
public interface Visitor {

	/**
	 * Visitor method for an {@link Action} instance
	 * 
	 * @param action
	 *            the <code>Action</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Action action) throws DomainModelException;
	
	/**
	 * Visitor method for an {@link UpdateSite} instance
	 * 
	 * @param updateSite
	 *            the <code>updateSite</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(UpdateSite updateSite) throws DomainModelException;


	/**
	 * Visitor method for an for a {@link Application} instance
	 * 
	 * @param application
	 *            the <code>Application</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Application application) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Applications} instance
	 * 
	 * @param applications
	 *            the <code>Applications</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Applications applications) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link DispatchList} instance
	 * 
	 * @param dispatchList
	 *            the <code>DispatchList</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(DispatchList dispatchList) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Extension} instance
	 * 
	 * @param extension
	 *            the <code>Extension</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Extension extension) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link ExtensionDispatchInfo} instance
	 * 
	 * @param extensionDispatchInfo
	 *            the <code>ExtensionDispatchInfo</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(ExtensionDispatchInfo extensionDispatchInfo)
			throws DomainModelException;

	/**
	 * Visitor method for an for a {@link ExtensionList} instance
	 * 
	 * @param extensionList
	 *            the <code>ExtensionList</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(ExtensionList extensionList) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Extensions} instance
	 * 
	 * @param extensions
	 *            the <code>Extensions</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Extensions extensions) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Host} instance
	 * 
	 * @param host
	 *            the <code>Host</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Host host) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link HostExtension} instance
	 * 
	 * @param hostExtension
	 *            the <code>HostExtension</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(HostExtension hostExtension) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link InitialGeometry} instance
	 * 
	 * @param initialGeometry
	 *            the <code>InitialGeometry</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(InitialGeometry initialGeometry)
			throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Manifest} instance
	 * 
	 * @param manifest
	 *            the <code>Manifest</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Manifest manifest) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Menu} instance
	 * 
	 * @param menu
	 *            the <code>Menu</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Menu menu) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link MenuItem} instance
	 * 
	 * @param menuItem
	 *            the <code>MenuItem</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(MenuItem menuItem) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Player} instance
	 * 
	 * @param player
	 *            the <code>Player</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Player player) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Preference} instance
	 * 
	 * @param preference
	 *            the <code>Preference</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Preference preference) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link Preferences} instance
	 * 
	 * @param preferences
	 *            the <code>Preferences</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(Preferences preferences) throws DomainModelException;

	/**
	 * Visitor method for an for a {@link UI} instance
	 * 
	 * @param ui
	 *            the <code>UI</code> to be visited
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void visit(UI ui) throws DomainModelException;

}
