/*
 * Concrete deployment, loaded by name at class initialization, supplying the authority.
 */
package fi.selbenix.maggio.library;

public class LibraryDeploymentImpl
    extends LibraryDeployment
{
    @Override
    public String getAuthority()
    {
        return "uk.co.matchdaydigital.norwichcity";
    }
}
