package com.norlenor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class CardFrameCodec
{

    private NorlenorCanvas dataSource;
    private Vector attributesA;
    private Vector attributesB;
    private Vector attributeTypes;

    public CardFrameCodec(NorlenorCanvas dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * A card matches only when the profile type equals the received type and both directions
     * agree: my behaviour against the peer's second attribute, and the peer's first attribute
     * against my search behaviour.
     */
    private boolean matchCard(int index, int attribIndex)
    {
        UserAccount account = dataSource.getAccount();
        BehaviourRecord profileA = account.getProfile(index);
        String myBehaviour = profileA.myBehaviour;
        BehaviourRecord profileB = account.getProfile(index);
        String searchBehaviour = profileB.searchBehaviour;
        BehaviourRecord profileC = account.getProfile(index);
        String type = profileC.type;
        String attributeA = (String)attributesA.elementAt(attribIndex);
        String attributeB = (String)attributesB.elementAt(attribIndex);
        if(type.compareTo((String)attributeTypes.elementAt(attribIndex)) == 0)
        {
            if(matchProfile(myBehaviour, attributeB, type) && matchProfile(attributeA, searchBehaviour, type))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    // A value matches a single value, a "min/max" range, or the wildcards "0", "0-0" and "0/0".
    private static boolean matchValue(String valueA, String valueB)
    {
        if(valueA.equals("") || valueB.equals(""))
            if(valueA.equals(valueB))
                return true;
            else
                return false;
        // With no '/' the value must equal exactly, unless it is one of the wildcards "0" or
        // "0-0".
        int index = valueB.indexOf("/");
        if(index == -1)
        {
            if(valueA.compareTo(valueB) == 0 || valueB.equals("0") || valueB.equals("0-0"))
                return true;
            else
                return false;
        }
        // A range accepts either bound order, so "30" matches both "25/35" and "35/25".
        // Non-numeric parts make Integer.valueOf throw NumberFormatException.
        String smallValue = valueB.substring(0, index);
        String bigValue = valueB.substring(index + 1, valueB.length());
        if(Integer.valueOf(valueA).intValue() >= Integer.valueOf(smallValue).intValue() && Integer.valueOf(valueA).intValue() <= Integer.valueOf(bigValue).intValue() || Integer.valueOf(valueA).intValue() <= Integer.valueOf(smallValue).intValue() && Integer.valueOf(valueA).intValue() >= Integer.valueOf(bigValue).intValue() || smallValue.equals("0") && bigValue.equals("0"))
            return true;
        else
            return false;
    }

    private static boolean matchProfile(String profileA, String profileB, String type)
    {
        if(profileA.equals("") || profileB.equals(""))
            if(profileA.equals(profileB))
                return true;
            else
                return false;
        // For "standard" this loop always returns, so the "community" branch below is never
        // reached with that type.
        if(type.compareTo(new String("standard")) == 0)
        {
            // Every ';'-separated field must match pairwise.
            int indexA;
            int indexB;
            do
            {
                indexA = profileA.indexOf(";");
                indexB = profileB.indexOf(";");
                // The last fields on both sides are compared directly. If one side still has a ';'
                // the field counts differ, so "a;b" never matches "a;b;c".
                if(indexA == -1 && indexB == -1)
                    return matchValue(profileA, profileB);
                if(indexA == -1 || indexB == -1)
                    return false;
                if(indexA != -1 && indexB != -1)
                {
                    if(matchValue(profileA.substring(0, indexA), profileB.substring(0, indexB)))
                    {
                        profileA = profileA.substring(indexA + 1);
                        profileB = profileB.substring(indexB + 1);
                    } else
                    {
                        return false;
                    }
                }
            } while(indexA != -1 && indexB != -1);
        }
        if(type.compareTo(new String("community")) == 0)
        {
            // The first field must match; the rest matches any of the '|'-separated alternatives.
            int indexA = profileA.indexOf(";");
            int indexC = profileB.indexOf(";");
            // Neither side having a ';' is a mismatch. If only one side has one, the first-field
            // step is skipped and the whole strings go to the alternatives loop.
            if(indexA == -1 && indexC == -1)
                return false;
            if(indexA != -1 && indexC != -1)
            {
                if(matchValue(profileA.substring(0, indexA), profileB.substring(0, indexC)))
                {
                    profileA = profileA.substring(indexA + 1);
                    profileB = profileB.substring(indexC + 1);
                } else
                {
                    return false;
                }
            }
            int indexB;
            do
            {
                // The remainder matches if any alternative matches, e.g. "2" against "1|2|3".
                indexB = profileB.indexOf("|");
                if(indexB == -1)
                    return matchValue(profileA, profileB);
                if(indexB != -1)
                    if(matchValue(profileA, profileB.substring(0, indexB)))
                    {
                        return true;
                    } else
                    {
                        profileB = profileB.substring(indexB + 1);
                    }
            } while(indexB != -1);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Bit n of myCards selects received attribute entry n. For each set bit, the first local
     * profile that matches and has a name yields one card: the name in UTF-8, then ';' and the
     * profile key.
     */
    public final byte[] buildCards(int myCards, String version)
    {
        // Older protocol versions use a one-byte count and one-byte card lengths.
        if("1.0.35".equals(version) || "1.0.36".equals(version))
        {
            byte cardsFrame[] = null;
            int compteur = 0;
            Vector cards = new Vector();
            int temp = myCards;
            int data = 0;
            UserAccount account = dataSource.getAccount();
            do
            {
                if(temp == 0)
                    break;
                if((temp & 1) == 1)
                {
                    int student = 0;
                    for(; student < account.getProfileCount(); student++)
                    {
                        String nameStudent;
                        // compteur rises with every non-breaking pass and is reset per bit, so it
                        // always equals student here.
                        if(matchCard(student, data) && (nameStudent = account.getProfileName(compteur)) != null)
                        {
                            byte headerName[] = null;
                            try
                            {
                                headerName = nameStudent.getBytes("UTF-8");
                            }
                            catch(UnsupportedEncodingException e)
                            {
                            }
                            String profile = account.getProfileKey(student);
                            String headerProfile = ";" + profile;
                            byte bytesProfile[] = null;
                            try
                            {
                                bytesProfile = headerProfile.getBytes("UTF-8");
                            }
                            catch(UnsupportedEncodingException e)
                            {
                            }
                            int lengthCard = headerName.length + bytesProfile.length;
                            byte card[] = new byte[lengthCard + 1];
                            // The card length is stored in a single byte. Readers below turn
                            // negative bytes back into 0–255.
                            card[0] = (byte)lengthCard;
                            for(int nb = 0; nb < lengthCard; nb++)
                                if(nb < headerName.length)
                                    card[nb + 1] = headerName[nb];
                                else
                                    card[nb + 1] = bytesProfile[nb - headerName.length];

                            cards.addElement(card);
                            break;
                        }
                        compteur++;
                    }

                }
                temp>>>= 1;
                if(temp == 0)
                    break;
                data++;
                compteur = 0;
            } while(true);
            if(!cards.isEmpty())
            {
                int shortlengthFrame = 0;
                for(int i = 0; i < cards.size(); i++)
                {
                    byte byteLengthFrame = ((byte[])cards.elementAt(i))[0];
                    short shortCurrentLength = byteLengthFrame;
                    // Undoes the sign of the length byte, e.g. -56 becomes 200.
                    if(shortCurrentLength < 0)
                        shortCurrentLength = (short)(shortCurrentLength + 256);
                    shortlengthFrame += shortCurrentLength;
                }

                // The frame holds one count byte, one length byte per card and the payloads. Two
                // cards of 10 and 20 bytes give 33 bytes.
                cardsFrame = new byte[shortlengthFrame + cards.size() + 1];
                cardsFrame[0] = (byte)cards.size();
                int getinfo = 1;
                for(int authorize = 0; authorize < cards.size(); authorize++)
                {
                    cardsFrame[getinfo] = ((byte[])cards.elementAt(authorize))[0];
                    getinfo++;
                    int length = cardsFrame[getinfo - 1];
                    if(length < 0)
                        length += 256;
                    for(int nb = 0; nb < length; nb++)
                        cardsFrame[getinfo + nb] = ((byte[])cards.elementAt(authorize))[nb + 1];

                    getinfo += length;
                }

            }
            // When no card was built, the legacy frame is the single byte -1.
            if(cardsFrame == null)
            {
                cardsFrame = new byte[1];
                cardsFrame[0] = -1;
            }
            return cardsFrame;
        }
        // The current format writes the card count and each length through
        // NorlenorNetwork.intToBytes rather than single bytes.
        int compteur = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int temp = myCards;
        int data = 0;
        UserAccount account = dataSource.getAccount();
        do
        {
            if(temp == 0)
                break;
            if((temp & 1) == 1)
            {
                for(int perso = 0; perso < account.getProfileCount(); perso++)
                {
                    if(!matchCard(perso, data))
                        continue;
                    String nameStudent = account.getProfileName(perso);
                    if(nameStudent == null)
                        continue;
                    byte headerName[] = null;
                    try
                    {
                        headerName = nameStudent.getBytes("UTF-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                    }
                    String profile = account.getProfileKey(perso);
                    String headerProfile = ";" + profile;
                    byte bytesProfile[] = null;
                    try
                    {
                        bytesProfile = headerProfile.getBytes("UTF-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                    }
                    int lengthCard = headerName.length + bytesProfile.length;
                    try
                    {
                        bos.write(NorlenorNetwork.intToBytes(lengthCard));
                        bos.write(headerName);
                        bos.write(bytesProfile);
                    }
                    catch(IOException e)
                    {
                    }
                    compteur++;
                    // Only the first matching profile contributes a card for each bit.
                    break;
                }

            }
            temp>>>= 1;
            // data advances on unset bits too, so it always equals the bit position being tested.
            data++;
        } while(true);
        // The count is prepended only now, because it is known only after every card is written.
        byte buffHeader[] = NorlenorNetwork.intToBytes(compteur);
        byte buffBody[] = bos.toByteArray();
        byte cards[] = new byte[buffHeader.length + buffBody.length];
        System.arraycopy(buffHeader, 0, cards, 0, buffHeader.length);
        System.arraycopy(buffBody, 0, cards, buffHeader.length, buffBody.length);
        return cards;
    }

    /**
     * The parsed vectors are stored in fields because matchCard reads them. They must be set
     * before any matching.
     */
    public final boolean matchProfiles(int count, byte userAttributesA[], byte userAttributesB[], byte attributeTypes[])
    {
        Vector attrA = parseProfiles(userAttributesA);
        Vector attrB = parseProfiles(userAttributesB);
        Vector types = parseProfiles(attributeTypes);
        UserAccount account = dataSource.getAccount();
        boolean matches = false;
        this.attributesA = attrA;
        this.attributesB = attrB;
        this.attributeTypes = types;
        // An empty or null buffer parses to null, and then nothing matches.
        if(account.getNameBytes() != null && attrA != null && attrB != null && types != null)
        {
            // Only entries present in all three lists, and at most count of them, are compared.
            int limit = Math.min(count, Math.min(attrA.size(), Math.min(attrB.size(), types.size())));
            for(int i = 0; i < account.getProfileCount(); i++)
            {
                // Stops at the first entry that matches this profile. The outer loop then stops
                // too.
                for(int j = 0; j < limit && !(matches = matchCard(i, j)); j++);
                if(matches)
                    break;
            }

            return matches;
        } else
        {
            return false;
        }
    }

    // Splits a buffer of entries, each prefixed by a two-byte big-endian length, into UTF-8 strings.
    private static Vector parseProfiles(byte userProfiles[])
    {
        // Returns null, not an empty Vector, for a null or empty buffer.
        if(userProfiles == null || userProfiles.length == 0)
            return null;
        Vector profiles = new Vector();
        int beginIndex = 0;
        int size;
        for(; beginIndex < userProfiles.length; beginIndex += size)
        {
            // A lone trailing byte cannot hold a length and is ignored.
            if(userProfiles.length - beginIndex < 2)
                break;
            int upperPart = userProfiles[beginIndex++] & 0xff;
            int downPart = userProfiles[beginIndex++] & 0xff;
            size = (upperPart << 8) + downPart;
            // A length that runs past the buffer ends parsing. Entries decoded before it are kept.
            // Bytes 00 03 'a' 'b' 'c' yield "abc".
            if(size > userProfiles.length - beginIndex)
                break;
            byte attributProfile[] = new byte[size];
            System.arraycopy(userProfiles, beginIndex, attributProfile, 0, size);
            String profilPart = null;
            try
            {
                profilPart = new String(attributProfile, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
            }
            profiles.addElement(profilPart);
        }

        return profiles;
    }
}
