/*
 * Creates a JMS topic on a messaging realm and makes it usable. createNirvanaDestination opens a
 * session to the provider URL and looks for a channel with the given name. When none is found, it
 * creates the channel, binds a TopicImpl under the same name in the JNDI context at that URL, and
 * grants the Everyone group full privileges. The ACL step opens an admin realm node with the same
 * session attributes and walks its node tree recursively to find the matching channel leaf. The
 * session and the realm node are each closed in a finally block.
 */
package com.wm.app.prt.util;

import com.pcbsys.nirvana.base.nRuntime;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.nAdminAPI.nACL;
import com.pcbsys.nirvana.nAdminAPI.nACLEntry;
import com.pcbsys.nirvana.nAdminAPI.nBaseAdminException;
import com.pcbsys.nirvana.nAdminAPI.nContainer;
import com.pcbsys.nirvana.nAdminAPI.nInsufficientPrivilegesException;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nNodeException;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.pcbsys.nirvana.nJMS.TopicImpl;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class NirvanaUtils {
    /**
     * Name of the ACL entry that configureChannelACL looks up and gives full privileges.
     */
    public static final String NIRVANA_GROUP_EVERYONE = "Everyone";

    /**
     * JNDI initial-context factory class that bindTopic uses to reach the naming service at the
     * provider URL.
     */
    public static final String NIRVANA_CONTEXT_FACTORY = "com.pcbsys.nirvana.nSpace.NirvanaContextFactory";

    /**
     * Does nothing further when findChannel succeeds, so an existing channel is left unchanged.
     * Failures other than the security case are wrapped in an Exception that names the topic.
     */
    public static void createNirvanaDestination( String topicName, String providerUrl ) throws Exception {
        nChannelAttributes nca = null;
        nSession session = null;
        nSessionAttributes sessionAttributes = null;

        try {
            sessionAttributes = new nSessionAttributes( providerUrl );
            session = nSessionFactory.create( sessionAttributes );
            session.init();

            nca = new nChannelAttributes();
            nca.setName( topicName );
            nca.setType( 3 );
	    // Clustering follows the runtime-wide flag; the security handler below retries with it
	    // turned off.
	    nca.setClusterWide( nRuntime.sEnableClustering );
            nca.useJMSEngine( true );

            // nChannelNotFoundException from findChannel is the signal to create; the ACL search
            // that follows looks for the channel, so it must run after createChannel.
            try {
                session.findChannel( nca );
            } catch( nChannelNotFoundException ex ) {
                session.createChannel( nca );
                bindTopic( topicName, providerUrl );
                addChannelACLEntry( sessionAttributes, topicName, true );
            }
        } catch( nSecurityException ex ) {
            nca.setClusterWide( false );
            session.createChannel( nca );
            bindTopic( topicName, providerUrl );
            addChannelACLEntry( sessionAttributes, topicName, true );
        } catch( Exception e ) {
           throw new Exception( "Unable to create topic "+topicName+".", e );
        } finally {
           if( session != null ) {
               session.close();
           }
        }
    }

    /**
     * Creates a new InitialContext on each call; under standard JNDI, bind throws a
     * NamingException if the name is already bound.
     */
    private static void bindTopic( String topicName, String providerUrl ) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put( Context.INITIAL_CONTEXT_FACTORY, NIRVANA_CONTEXT_FACTORY );
        env.put( Context.PROVIDER_URL,            providerUrl );
        InitialContext ictx = new InitialContext( env );
        ictx.bind( topicName, new TopicImpl( topicName ) );
    }

    /**
     * Depth-first walk: leaves are compared, while realm and container nodes are descended into.
     * The search does not stop at a match, so every matching channel leaf is configured. With
     * isTopic, leaf names are converted to topic form before the compare, so targetChannelName
     * must be in that form.
     */
    private static void searchNodes( Enumeration nodes, String targetChannelName, boolean isTopic ) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
        while( nodes.hasMoreElements() ) {
            Object node = nodes.nextElement();

            if( node instanceof nLeafNode ) {
                nLeafNode leaf = (nLeafNode)node;
                String channelName = leaf.getAttributes().getName();
                if( isTopic ) {
                    channelName = nChannelNameToTopicName( channelName );
                }

                if( leaf.isChannel() && channelName.equals( targetChannelName )) {
                    configureChannelACL( leaf );
                }
            } else if( node instanceof nRealmNode ) {
                nRealmNode realm = (nRealmNode)node;
                Enumeration elements = realm.getNodes();
                searchNodes( elements, targetChannelName, isTopic );
            } else if (node instanceof nContainer) {
                searchNodes( ((nContainer) node).getNodes(), targetChannelName, isTopic );
            }
        }
    }

    /**
     * Reads the leaf's ACL, sets full privileges on the Everyone entry, then writes the whole ACL
     * back with setACLs.
     */
    private static void configureChannelACL( nLeafNode leaf ) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
        nACL acl = leaf.getACLs();
        nACLEntry entry = acl.find( NIRVANA_GROUP_EVERYONE );
        entry.setFullPrivileges( true );
        leaf.setACLs( acl );
    }

    /**
     * The realm node is waited on before its nodes are listed, and it is closed whatever the
     * search outcome.
     */
    private static void addChannelACLEntry( nSessionAttributes sessionAttributes, String targetChannelName, boolean isTopic ) throws nBaseAdminException {
        nRealmNode node = null;

        try {
            node = new nRealmNode( sessionAttributes );
            node.waitForNameSpace();
            searchNodes( node.getNodes(), targetChannelName, isTopic );
        } finally {
            if( node != null ) {
                node.close();
            }
        }
    }

    /**
     * Strips one leading slash and turns every remaining slash into "::", so "/orders/new" becomes
     * "orders::new". An empty name throws StringIndexOutOfBoundsException from charAt(0).
     */
    private static String nChannelNameToTopicName( String nirvanaChannelName ) {
        if (nirvanaChannelName.charAt(0) == '/') nirvanaChannelName = nirvanaChannelName.substring(1);
        return nirvanaChannelName.replaceAll( "/", "::" );
    }
}
