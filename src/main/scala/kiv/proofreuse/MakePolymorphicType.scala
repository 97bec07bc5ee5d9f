/*
 * Declares an empty marker trait; it adds no members.
 */
package kiv.proofreuse

trait MakePolymorphicType
