/*
 * Carries a gender, a birthday and a keyword set, gathered through a chained Builder whose setters
 * each return the same builder; build passes that builder to the constructor, which copies its
 * values into a new request.
 */
package com.braneria.sdk.core;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

class AdRequest {
    
    public static enum Gender{
        MALE,
        FEMALE;
    }
    
    private Gender gender;
    
    private Date birthday;
    
    private Set<String> keywords;

    public static class Builder {
        
        /**
         * Gender and birthday stay null when their setters are never called.
         */
        private Gender gender;
        
        private Date birthday;
        
        /**
         * Starts empty, so a request built without keywords gets an empty set; adding the same
         * keyword twice keeps one entry.
         */
        private Set<String> keywords = new HashSet<String>();
        
        public Builder addGender(Gender gender){
            this.gender = gender;
            return this;
        }
        
        public Builder addBirthday(Date birthday){
            this.birthday = birthday;
            return this;
        }
        
        public Builder addKeyword(String keyword){
            this.keywords.add(keyword);
            return this;
        }
        
        public AdRequest build(){
            return new AdRequest(this);
        }
    }
    
    private AdRequest(){}
    
    public AdRequest(Builder b){
        this.gender = b.gender;
        this.birthday = b.birthday;
        // A copy, so keywords added to the same builder after build stay out of this request.
        this.keywords = new HashSet<String>(b.keywords);
    }
    
    public Gender getGender(){
        return gender;
    }
    
    public Date getBirthday(){
        return birthday;
    }
    
    public Set<String> getKeywords(){
        // Returns a fresh copy, so callers changing the returned set leave this request's keywords
        // unchanged.
        return new HashSet<String>(keywords);
    }
}
